package com.alvero.util;

import com.alvero.annotations.NotNull;
import com.alvero.version.ProductVersion;

/**
 * The running product.
 */
public final class ProductInfo {
    @NotNull
    private static final ProductInfo current = new ProductInfo();

    @NotNull
    public static ProductInfo current() {
        return current;
    }

    /**
     * The release the documentation is kept under, such as "2025.3".
     */
    @NotNull
    public String getVersionId() {
        return ProductVersion.getVersion().getVersionId();
    }
}
