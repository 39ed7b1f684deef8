package com.alritra.gamesdk.event.data;

import com.alritra.gamesdk.pay.model.OrderInfo;
import com.alritra.gamesdk.pay.model.ProductInfo;

import java.util.HashMap;
import java.util.Map;

public class PayEventData {

    public enum ProductType {
        CHARGE_DIRECT,
        DIAMOND_CONSUME
    }

    public static class PayType {
        public String paytype;
    }

    public static class PayReq {
        public ProductType productType;
        public Map<String, Object> extra = new HashMap<>();
    }

    /** One payment: how it is paid, what the game asked, the server's order and the product. */
    public static class PayData {
        public PayType payType;
        public PayReq payReq;
        public OrderInfo orderInfo;
        public ProductInfo productInfo;
    }
}
