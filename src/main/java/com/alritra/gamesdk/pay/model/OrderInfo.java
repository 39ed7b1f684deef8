package com.alritra.gamesdk.pay.model;

import org.json.JSONObject;

/** The game server's order: its id, how it is charged and the channel's charge data. */
public class OrderInfo {
    public String platformOrderId;
    public String chargeType;
    public JSONObject chargeData;
}
