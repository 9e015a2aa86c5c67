/*
 * The result of checking a handoff token: a status, plus claims that are present only when the
 * status is VALID.
 */
package xyz.garririo.bedrocksimplevoice.common.network;

public record HandoffTokenValidation(Status status, HandoffTokenClaims claims) {
    public enum Status {
        VALID,
        INVALID,
        EXPIRED,
        WRONG_NETWORK,
        WRONG_BACKEND
    }

    public static HandoffTokenValidation valid(HandoffTokenClaims claims) {
        return new HandoffTokenValidation(Status.VALID, claims);
    }

    public static HandoffTokenValidation failure(Status status) {
        return new HandoffTokenValidation(status, null);
    }

    /**
     * Requires both the VALID status and non-null claims, so valid(null) still reads as not valid.
     */
    public boolean valid() {
        return status == Status.VALID && claims != null;
    }
}
