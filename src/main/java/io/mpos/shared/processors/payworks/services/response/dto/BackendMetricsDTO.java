/*
 * Carries a metrics report: a reference, a phone string, nested provider, accessory and
 * transaction records, and a list of trace points. Trace points are either appended one at a time
 * through addTracepoint, which creates the list on first use, or replaced as a whole list through
 * setTracepoints. The provider, accessory and transaction types are filled through their
 * constructors and have only getters, while TracePoint also has setters. Unknown JSON properties
 * are ignored when this class is read from JSON, so extra keys in a payload do not cause a
 * failure.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BackendMetricsDTO {

    private Accessory accessory;
    private String phone;
    private Provider provider;
    private String reference;
    private List<TracePoint> tracepoints;
    private Transaction transaction;

    /**
     * The list stays null until the first add or setTracepoints call, so getTracepoints can return
     * null. After setTracepoints(list), later adds append to that same list, not to a copy.
     */
    public void addTracepoint(TracePoint tracepoint) {
        if(this.tracepoints == null) {
            this.tracepoints = new ArrayList<TracePoint>();
        }
        this.tracepoints.add(tracepoint);
    }

    public Accessory getAccessory() {
        return accessory;
    }

    public String getPhone() {
        return phone;
    }

    public Provider getProvider() {
        return provider;
    }

    public String getReference() {
        return reference;
    }

    public List<TracePoint> getTracepoints() {
        return tracepoints;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public void setAccessory(Accessory accessory) {
        this.accessory = accessory;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    /**
     * Stores the given list reference as it is. Passing null returns to the lazy state, so the
     * next addTracepoint starts a new list.
     */
    public void setTracepoints(List<TracePoint> tracepoints) {
        this.tracepoints = tracepoints;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    /**
     * Only reference and tracepoints are printed. Each trace point shows in Object's default form,
     * because TracePoint does not override toString.
     */
    @Override
    public String toString() {
        return "BackendMetricsDTO{" +
                "reference='" + reference + '\'' +
                ", tracepoints=" + tracepoints +
                '}';
    }

    /**
     * Outside the package it cannot change after construction, since its fields are
     * package-private and it has getters only. The no-argument constructor leaves both fields
     * null.
     */
    public static class Transaction {
        String identifier;
        String session;

        public Transaction() {
        }

        public Transaction(String identifier, String session) {
            this.identifier = identifier;
            this.session = session;
        }

        public String getIdentifier() {
            return identifier;
        }

        public String getSession() {
            return session;
        }
    }

    public static class Provider {

        String mode;
        String merchant;

        public Provider() {
        }

        public Provider(String mode, String merchant) {
            this.mode = mode;
            this.merchant = merchant;
        }

        public String getMerchant() {
            return merchant;
        }

        public String getMode() {
            return mode;
        }

    }

    public static class Accessory {

        String serialNumber;
        String type;
        String identifier;

        public Accessory() {
        }

        public Accessory(String serialNumber, String type, String identifier) {
            this.serialNumber = serialNumber;
            this.type = type;
            this.identifier = identifier;
        }

        public String getIdentifier() {
            return identifier;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public String getType() {
            return type;
        }
    }


    // Single-letter property names are the serialized JSON keys.
    public static class TracePoint {

        String c;
        String a;
        String t;
        String e;
        String i;

        /**
         * Leaves all five values null until the setters fill them.
         */
        public TracePoint() {
        }

        /**
         * Arguments are assigned in the order c, a, t, e, i, which is not the alphabetical order
         * of the getters and setters, so positional calls must follow this order.
         */
        public TracePoint(String c, String a, String t, String e, String i) {
            this.c = c;
            this.a = a;
            this.t = t;
            this.e = e;
            this.i = i;
        }

        public String getA() {
            return a;
        }

        public String getC() {
            return c;
        }

        public String getE() {
            return e;
        }

        public String getI() {
            return i;
        }

        public String getT() {
            return t;
        }

        public void setA(String a) {
            this.a = a;
        }

        public void setC(String c) {
            this.c = c;
        }

        public void setE(String e) {
            this.e = e;
        }

        public void setI(String i) {
            this.i = i;
        }

        public void setT(String t) {
            this.t = t;
        }
    }

}
