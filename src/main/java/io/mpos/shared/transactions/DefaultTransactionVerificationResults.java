/*
 * Stores the outcomes of three verification checks (AVS zip code, AVS street and CVV) and folds
 * them into a single AskForMotoResultConfirmation value. The no-argument constructor leaves all
 * three results null until the setters fill them. equals, hashCode and getCombinedMotoResult all
 * compare results by reference, which suits enum constants.
 */
package io.mpos.shared.transactions;

import io.mpos.transactions.TransactionVerificationResult;
import io.mpos.transactions.TransactionVerificationResults;

import java.util.Arrays;
import java.util.List;

public class DefaultTransactionVerificationResults implements TransactionVerificationResults {

    private TransactionVerificationResult avsZipCodeResult;
    private TransactionVerificationResult avsStreetResult;
    private TransactionVerificationResult cvvResult;

    public DefaultTransactionVerificationResults() {
    }

    public DefaultTransactionVerificationResults(
            TransactionVerificationResult avsZipCodeResult,
            TransactionVerificationResult avsStreetResult,
            TransactionVerificationResult cvvResult) {

        this.avsZipCodeResult = avsZipCodeResult;
        this.avsStreetResult = avsStreetResult;
        this.cvvResult = cvvResult;
    }

    /**
     * Returns true as soon as one element is the same reference as value; an empty list gives
     * false.
     */
    private boolean isAny(List<TransactionVerificationResult> results,
                          TransactionVerificationResult value) {
        for (TransactionVerificationResult result : results) {
            if (result == value) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false at the first element that differs; an empty list gives true, though
     * getCombinedMotoResult always passes three elements.
     */
    private boolean isEvery(List<TransactionVerificationResult> results,
                            TransactionVerificationResult value) {
        for (TransactionVerificationResult result : results) {
            if (result != value) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DefaultTransactionVerificationResults)) return false;

        DefaultTransactionVerificationResults that =
                (DefaultTransactionVerificationResults) o;

        if (avsZipCodeResult != that.avsZipCodeResult) return false;
        if (avsStreetResult != that.avsStreetResult) return false;
        return cvvResult == that.cvvResult;
    }

    @Override
    public TransactionVerificationResult getAvsStreetResult() {
        return avsStreetResult;
    }

    @Override
    public TransactionVerificationResult getAvsZipCodeResult() {
        return avsZipCodeResult;
    }

    public AskForMotoResultConfirmation getCombinedMotoResult() {
        // Arrays.asList accepts null elements, so an unset result is kept in the list and compares
        // unequal to every constant.
        List<TransactionVerificationResult> results = Arrays.asList(
                avsStreetResult,
                avsZipCodeResult,
                cvvResult
        );
        // The checks run in priority order, and the first match wins. For example, street PASSED,
        // zip PASSED and cvv NOT_PASSED gives ADDRESS_MATCH_ONLY, because the address check comes
        // before the failure scan. Street NOT_PASSED, zip PASSED and cvv PASSED gives
        // CVV_MATCH_ONLY. NOT_PASSED is reported only when no passing combination exists, and it
        // outranks NOT_CHECKED.
        if (isEvery(results, TransactionVerificationResult.PASSED)) {
            return AskForMotoResultConfirmation.ALL_MATCH;
        }
        else if (avsZipCodeResult == TransactionVerificationResult.PASSED
                && avsStreetResult == TransactionVerificationResult.PASSED) {
            return AskForMotoResultConfirmation.ADDRESS_MATCH_ONLY;
        }
        else if (cvvResult == TransactionVerificationResult.PASSED) {
            return AskForMotoResultConfirmation.CVV_MATCH_ONLY;
        }
        else if (isAny(results, TransactionVerificationResult.NOT_PASSED)) {
            return AskForMotoResultConfirmation.NO_DATA_MATCHES;
        }
        else if (isAny(results, TransactionVerificationResult.NOT_CHECKED)) {
            return AskForMotoResultConfirmation.DATA_NOT_CHECKED;
        }
        else {
            // Reached when no result is PASSED, NOT_PASSED or NOT_CHECKED, for example when all
            // three are still null.
            return AskForMotoResultConfirmation.UNKNOWN;
        }
    }

    @Override
    public TransactionVerificationResult getCvvResult() {
        return cvvResult;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, with null counting as 0 and a multiplier of 31, so
        // equal objects always produce equal hashes.
        int result = avsZipCodeResult != null ? avsZipCodeResult.hashCode() : 0;
        result = 31 * result + (avsStreetResult != null ? avsStreetResult.hashCode() : 0);
        result = 31 * result + (cvvResult != null ? cvvResult.hashCode() : 0);
        return result;
    }

    public void setAvsStreetResult(TransactionVerificationResult avsStreetResult) {
        this.avsStreetResult = avsStreetResult;
    }

    public void setAvsZipCodeResult(TransactionVerificationResult avsZipCodeResult) {
        this.avsZipCodeResult = avsZipCodeResult;
    }

    public void setCvvResult(TransactionVerificationResult cvvResult) {
        this.cvvResult = cvvResult;
    }

    @Override
    public String toString() {
        return "DefaultVerificationResultDetails{" +
                "avsZipCodeResult=" + avsZipCodeResult +
                ", avsStreetResult=" + avsStreetResult +
                ", cvvResult=" + cvvResult +
                '}';
    }
}
