/*
 * Declares an empty class with no members, state or behavior.
 */
package com.norbelio.keyboardpegonjawa

class KeyboardSettings
