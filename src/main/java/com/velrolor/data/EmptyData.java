/*
 * Declares a class with no fields or methods of its own.
 */
package com.velrolor.data;

public class EmptyData {
}
