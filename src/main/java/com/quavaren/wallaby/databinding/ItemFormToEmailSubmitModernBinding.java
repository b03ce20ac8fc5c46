/*
 * Declares no members; only the implicit default constructor exists.
 */
package com.quavaren.wallaby.databinding;

public final class ItemFormToEmailSubmitModernBinding {
}
