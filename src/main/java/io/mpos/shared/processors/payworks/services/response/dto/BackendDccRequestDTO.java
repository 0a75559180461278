/*
 * Wraps one BackendDccCardDTO under a cardPresent property. Equals and hashCode delegate to that
 * card, and null matches only null.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

public class BackendDccRequestDTO {

    private BackendDccCardDTO cardPresent;

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final BackendDccRequestDTO that = (BackendDccRequestDTO) o;

        return cardPresent != null ? cardPresent.equals(that.cardPresent) : that.cardPresent == null;
    }

    public BackendDccCardDTO getCardPresent() {
        return cardPresent;
    }

    /**
     * Returns the card's hash, or 0 when no card is set.
     */
    @Override
    public int hashCode() {
        return cardPresent != null ? cardPresent.hashCode() : 0;
    }

    public void setCardPresent(BackendDccCardDTO cardPresent) {
        this.cardPresent = cardPresent;
    }

    /**
     * The card's own toString is wrapped in single quotes, so an unset card prints as
     * cardPresent='null'.
     */
    @Override
    public String toString() {
        return "BackendDccRequestDTO{" +
                "cardPresent='" + cardPresent + '\'' +
                '}';
    }
}
