/*
 * Callback contract with two reply handlers; implementers receive server results rather than
 * request them.
 */
package com.renrevel.agecheqlib;

public interface RenreVelServerInterface {
    /**
     * Gets the response code and message plus the check result, flags and identifiers.
     */
    void onCheckResponse(String serverResponseCode,
            String serverResponseMessage,
            int RESULT_OF_CHECK,
            Boolean WEBSITE_IS_MOBILE_APP,
            Boolean ROLLING_WEEKLY_ACCESS,
            int FILE_ID,
            Boolean MIGHT_BE_VPN,
            Boolean NOT_DEVICE_ERROR,
            Boolean DATE_ERROR,
            int ASSOCIATE_DATA_TRIGGER
    );
    /**
     * Gets only the response code and message.
     */
    void onAssociateDataResponse(String serverResponseCode,
            String serverResponseMessage);
}
