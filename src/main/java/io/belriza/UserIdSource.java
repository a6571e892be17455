/*
 * Where the user id handed to an ad network integration comes from: the install instance id of
 * the SDK, or the user id set through setUserId.
 */
package io.belriza;

public enum UserIdSource {
    INSTALL_INSTANCE_ID,
    USER_ID,
}
