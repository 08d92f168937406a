/*
 * Declares an empty final class with no fields or methods.
 */
package com.raldedor.android;

public final class MainActivity$AndroidNativeBridge$$ExternalSyntheticBackportWithForwarding0 {}
