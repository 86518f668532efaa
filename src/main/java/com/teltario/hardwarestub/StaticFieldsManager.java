/*
 * Declares an empty class with no fields or methods.
 */
package com.teltario.hardwarestub;

public class StaticFieldsManager {
}
