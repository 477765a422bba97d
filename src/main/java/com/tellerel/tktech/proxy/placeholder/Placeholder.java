/*
 * Empty class with no fields or methods.
 */
package com.tellerel.tktech.proxy.placeholder;

public class Placeholder {
}
