/*
 * Gives each caller its own new ParamsBuilder rather than a shared one.
 */
package com.alritra.gamesdk.log.gasdk;

import com.barton.log.builder.ParamsBuilder;

public class SDKParamsBuilder {

    public static ParamsBuilder newInstance() {
        return new ParamsBuilder();
    }
}
