/*
 * Callback pair reporting a product query's failure message or its resulting products.
 */
package com.beltabex.inapp;

public interface QueryProductsListener
{
    void onRequestFailed(String message);
    void onRequestSucceeded(Product[] products);
}
