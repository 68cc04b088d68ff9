/*
 * Marker event with no data, posted by UserManager on logout after its state is cleared.
 */
package com.telmezo.lib.events;

public class UserSignOutEvent {
}
