/*
 * An empty final class in this package; it declares no fields or methods.
 */
package com.jalvirex.lunaoverlay;

public final class MainActivity$$ExternalSyntheticBackport0 {
}
