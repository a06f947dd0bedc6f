/*
 * Linear lookups that return the first element whose SKU equals the given string, or null when
 * none matches; the four methods differ only in element type.
 */
package com.beltabex.inapp;

import java.util.List;

public class SearchUtils
{
    /**
     * The loop stops at the first match, so with duplicate SKUs the earliest list entry wins, and
     * an empty list returns null. equals is called on each element's SKU, so a null sku never
     * matches a non-null SKU.
     */
    public static ProductImpl findProductBySku(
            String sku, List<ProductImpl> products)
    {
        ProductImpl result = null;

        for (ProductImpl product : products)
        {
            if (product.getSku().equals(sku))
            {
                result = product;
                break;
            }
        }

        return result;
    }

    public static SkuDetails findSkuDetailsBySku(
            String sku, List<SkuDetails> skuDetails)
    {
        SkuDetails result = null;

        for (SkuDetails skuDetail : skuDetails)
        {
            if (skuDetail.getSku().equals(sku))
            {
                result = skuDetail;
                break;
            }
        }

        return result;
    }

    public static ProductInfo findProductInfoBySku(
            String sku, List<ProductInfo> productInfos)
    {
        ProductInfo result = null;

        for (ProductInfo productInfo : productInfos)
        {
            if (productInfo.getSku().equals(sku))
            {
                result = productInfo;
                break;
            }
        }

        return result;
    }

    public static Purchase findPurchaseBySku(
            String sku, List<Purchase> purchases)
    {
        Purchase result = null;

        for (Purchase purchase : purchases)
        {
            if (purchase.getSku().equals(sku))
            {
                result = purchase;
                break;
            }
        }

        return result;
    }
}
