package com.alritra.gamesdk.pay.model;

/** The product paid for, and the game's own order id (appInfo). */
public class ProductInfo {
    public String prodId;
    public int prodCount;
    public String prodPrice;
    public String appInfo;
}
