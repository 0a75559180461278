/*
 * Runs the SDK against a scripted Miura reader on a local ServerSocket. A reader thread takes one
 * connection, unpacks each ISO block frame, records the command's data as hex in commands, and
 * replies with a canned TLV answer chosen by its first two bytes. The tests connect through a MOCK
 * TransactionProvider or a bare TcpCommunicationModule and poll with await until a listener has
 * stored its result in a one-element array. They then check the command sequence, the features the
 * reader reports, and the tags the charge sent to it.
 */
package io.mpos.accessories.miura;

import io.mpos.Mpos;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.accessories.payment.PaymentAccessoryFeatures;
import io.mpos.comlinks.tcp.TcpCommunicationModule;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.iso7816.IsoBlockFrame;
import io.mpos.transactionprovider.AccessoryConnectListener;
import io.mpos.transactionprovider.AccessoryProcess;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.TransactionProvider;
import io.mpos.transactions.Currency;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.parameters.TransactionParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static com.payment.fahrerapp.AppServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Connects a Miura reader over tcp, as an app does, to a scripted peer that answers each command as the reader
 * would, and charges through it against the MOCK backend.
 */
@RunWith(RobolectricTestRunner.class)
public class MiuraTcpConnectTest {

    /** The card the reader reports for the tap: a Visa application, contactless chip, no CVM. */
    private static final String CARD = tlv("4F", "A0000000031010") + tlv("DF30", "0001") + tlv("DF28", "1F");

    /** Every command the reader got, as hex. */
    private final List<String> commands = new CopyOnWriteArrayList<>();

    /** The MPI software version the reader reports. */
    private String mpiVersion = "1-41";

    /**
     * Builds a TLV in hex whose length is counted in bytes, which is hex digits over two. Above
     * 127 bytes the long form "81" is added, so a value fits only up to 255 bytes. For example,
     * tlv("DF28", "1F") gives "DF28011F", and a 130-byte value gets "8182" after the tag.
     */
    private static String tlv(String tag, String... values) {
        String value = String.join("", values);
        int length = value.length() / 2;
        return tag + (length > 127 ? "81" : "") + String.format("%02X", length) + value;
    }

    /**
     * Gives the hex of the string's bytes in the platform charset. For example, "00" gives "3030",
     * as checked at the end of the charge test.
     */
    private static String text(String s) {
        return ByteHelper.toHexShortString(s.getBytes());
    }

    /** The reader's answer (data and status word) to a command, by its CLA and INS. */
    private String answer(String claIns) {
        // The key is the first four hex digits of the command, its CLA and INS bytes. Anything not
        // listed gets a bare success status.
        switch (claIns) {
            case "D000": // reset: serial number and MPI version
                return tlv("E1", tlv("9F1E", text("123456789")), tlv("EF", tlv("DF0D", text("M000-MPI")), tlv("DF7F", text(mpiVersion)))) + "9000";
            case "D062": // battery: charging
                return tlv("E1", tlv("DFA20B", "01")) + "9000";
            case "D002": // device info: an M010, which reads contactless cards
                return tlv("E1", tlv("ED", tlv("DF0D", text("Hardware-Type")), tlv("DF7F", text("M010")))) + "9000";
            case "EEE0": // P2PE status: SRED and PIN keys ready
                return tlv("E1", tlv("DFAE01", "06")) + "9000";
            case "D060": // card status: no card
                return tlv("E1", tlv("48", "0000")) + "9000";
            case "D001": // configuration files and their versions
                return tlv("E1", tlv("ED", tlv("DF0D", text("MPI-Dynamic.cfg")), tlv("DF7F", text("1")))) + "9000";
            case "DE01": // EMV kernel hash, in bytes 8 to 11 of 16
                return tlv("E1", tlv("DF7F", "000000C0FFEE4200000000")) + "9000";
            case "DEC2": // contactless kernel hashes
                return tlv("E1", tlv("ED", tlv("DF0D", text("EMVL2K3")), tlv("DF7F", text("0123456789ABCDEF")))) + "9000";
            case "DEC1": // contactless transaction: the card is tapped and asks to go online
                return tlv("E4", CARD, tlv("9F27", "80"), tlv("9F26", "1122334455667788")) + "9000";
            case "DED2": // the backend's answer applied: the card approves
                return tlv("E3", CARD, tlv("9F27", "40"), tlv("9F26", "8877665544332211")) + "9000";
            // Only the status word 9000, a success with no data.
            default: // abort, clock, keyboard, display text
                return "9000";
        }
    }

    /** Reads each command frame (NAD, PCB, LEN, INF, LRC) and writes the answer in a frame, until the SDK hangs up. */
    private void reader(ServerSocket server) {
        // Accepts one connection. try-with-resources closes it when the loop ends on the SDK's
        // hang-up.
        try (Socket socket = server.accept()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] header = new byte[3];
                in.readFully(header);
                // header[2] is LEN. It is masked with 0xFF so that lengths from 128 to 255 don't
                // turn negative.
                byte[] inf = new byte[header[2] & 0xFF];
                in.readFully(inf);
                // The LRC is read to keep the stream in step but is not checked.
                in.readByte(); // LRC
                String command = ByteHelper.toHexShortString(inf);
                commands.add(command);
                // The reply frame has NAD 1 and PCB 0. substring(0, 4) needs each command to carry
                // at least two bytes.
                socket.getOutputStream().write(new IsoBlockFrame((byte) 1, (byte) 0, ByteHelper.fromHexString(answer(command.substring(0, 4)))).serialize());
            }
        } catch (Exception e) {
            // the SDK disconnected
        }
    }

    /** Connects the provider to the scripted reader and returns the connected accessory. */
    private static Accessory connect(TransactionProvider provider, AccessoryParameters accessoryParameters) {
        // One-element arrays let the anonymous listener hand its results back to this thread,
        // which polls them through await.
        AccessoryProcessDetails[] connect = new AccessoryProcessDetails[1];
        Accessory[] connected = new Accessory[1];
        provider.getAccessoryModule().connectToAccessory(accessoryParameters, new AccessoryConnectListener() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                connected[0] = accessory;
                connect[0] = details;
            }
        });
        await("the connect", () -> connect[0] != null);
        // The assertion message shows the connect error if the process did not complete.
        assertEquals(connect[0].getError() + "", AccessoryProcessDetailsState.COMPLETED, connect[0].getState());
        return connected[0];
    }

    @Test
    public void aReaderWithAThreeDigitMinorVersionReadsContactlessCards() throws Exception {
        // A minor version with three digits. The assertion below checks that the reader is still
        // seen as a contactless M010.
        mpiVersion = "1-100";
        // Port 0 lets the system pick a free port, which is read back with getLocalPort.
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> reader(server)).start();
            TransactionProvider provider = Mpos.createTransactionProvider(RuntimeEnvironment.getApplication(), ProviderMode.MOCK, "merchant-1", "secret-1");

            Accessory reader = connect(provider, new AccessoryParameters.Builder(AccessoryFamily.MIURA_MPI).tcp("127.0.0.1", server.getLocalPort()).build());

            assertTrue(((PaymentAccessory) reader).getPaymentAccessoryFeatures().contains(PaymentAccessoryFeatures.NFC));
        }
    }

    @Test
    public void aCommandSentOnConnectReachesTheReader() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> reader(server)).start();
            // Uses the tcp link directly, with no provider or accessory logic on top.
            TcpCommunicationModule link = new TcpCommunicationModule(new AccessoryParameters.Builder(AccessoryFamily.MIURA_MPI).tcp("127.0.0.1", server.getLocalPort()).build());
            MposError[] failure = new MposError[1];
            link.connect(new CommunicationDelegate() {
                @Override
                public void onIncomingData(byte[] data) {
                }

                @Override
                public void connectionStateChanged(AccessoryConnectionState state) {
                }
            }, new SuccessFailureListener() {
                @Override
                public void onSuccess(Object id) {
                    // Sent from inside onSuccess. This checks that the link already accepts data
                    // by the time connect reports success.
                    link.sendData(new IsoBlockFrame((byte) 1, (byte) 0, ByteHelper.fromHexString("D0FF0000")).serialize());
                }

                @Override
                public void onFailure(MposError error) {
                    failure[0] = error;
                }
            });

            // A connect failure also ends the wait. In that case commands is empty and the get
            // below fails.
            await("the command", () -> !commands.isEmpty() || failure[0] != null);
            assertEquals("D0FF0000", commands.get(0));
            link.disconnect(null);
        }
    }

    @Test
    public void connectsAndChargesThroughTheReader() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> reader(server)).start();
            TransactionProvider provider = Mpos.createTransactionProvider(RuntimeEnvironment.getApplication(), ProviderMode.MOCK, "merchant-1", "secret-1");
            AccessoryParameters accessoryParameters = new AccessoryParameters.Builder(AccessoryFamily.MIURA_MPI).tcp("127.0.0.1", server.getLocalPort()).build();

            // The whole connect sequence is checked in order, with the battery read twice.
            connect(provider, accessoryParameters);
            // abort, clock, reset, battery, device info, P2PE status, battery, card status, keyboard, idle screen
            assertEquals(Arrays.asList("D0FF", "D010", "D000", "D062", "D002", "EEE0", "D062", "D060", "D061", "D201"),
                    commands.stream().map(command -> command.substring(0, 4)).collect(Collectors.toList()));
            // The idle-screen command, the tenth, must carry "Welcome" as hex text.
            assertTrue(commands.get(9), commands.get(9).contains(text("Welcome")));

            TransactionProcessDetails[] charge = new TransactionProcessDetails[1];
            Transaction[] transaction = new Transaction[1];
            TransactionParameters parameters = new TransactionParameters.Builder().charge(new BigDecimal("10.00"), Currency.EUR).build();
            provider.startTransaction(parameters, accessoryParameters, new TransactionProcessWithRegistrationListener() {
                @Override
                public void onRegistered(TransactionProcess process, Transaction registered) {
                }

                @Override
                public void onStatusChanged(TransactionProcess process, Transaction changed, TransactionProcessDetails details) {
                }

                @Override
                public void onApplicationSelectionRequired(TransactionProcess process, Transaction required, List<ApplicationInformation> options) {
                }

                @Override
                public void onCustomerSignatureRequired(TransactionProcess process, Transaction required) {
                }

                @Override
                public void onCustomerVerificationRequired(TransactionProcess process, Transaction required) {
                }

                @Override
                public void onCompleted(TransactionProcess process, Transaction completed, TransactionProcessDetails details) {
                    transaction[0] = completed;
                    charge[0] = details;
                }
            });
            await("the charge", () -> charge[0] != null);
            // The assertion message shows the charge error if the transaction was not approved.
            assertEquals(charge[0].getError() + "", TransactionStatus.APPROVED, transaction[0].getStatus());
            // the reader started the contactless transaction for 10.00 EUR and got the backend's approval (response code "00")
            String start = commands.stream().filter(command -> command.startsWith("DEC1")).findFirst().orElse("none");
            // Amount 9F02 is BCD in minor units, so 10.00 becomes 1000 cents, "000000001000". The
            // currency 5F2A is the ISO 4217 number 978 for EUR.
            assertTrue(start, start.contains(tlv("9F02", "000000001000")) && start.contains(tlv("5F2A", "0978")));
            String authorisation = commands.stream().filter(command -> command.startsWith("DED2")).findFirst().orElse("none");
            // 8A carries the response code as ASCII, so "00" appears as "3030".
            assertTrue(authorisation, authorisation.contains(tlv("8A", text("00"))));
        }
    }
}
