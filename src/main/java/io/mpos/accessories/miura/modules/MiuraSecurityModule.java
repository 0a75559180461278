/*
 * Sets up point-to-point encryption on a Miura terminal. activateEncryption shows a localized
 * key-injection prompt and uploads the HSM certificate plus the SRED and PIN key material as files
 * through MiuraFileUploader. getEncryptionStatus and initializeEncryption each queue a single
 * chain operation on the MiuraPaymentAccessory. Each method wraps the caller's listener in a
 * Miura-specific listener, and results reach the caller only through that wrapper.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraFileUploader;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.EncryptionStatusOperation;
import io.mpos.accessories.miura.chain.P2PEChainHandler;
import io.mpos.accessories.miura.chain.P2PEOperation;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.accessories.modules.AbstractSecurityModule;
import io.mpos.shared.accessories.modules.AccessoryKeys;
import io.mpos.shared.accessories.modules.listener.EncryptionActivateListener;
import io.mpos.shared.accessories.modules.listener.EncryptionGetStatusListener;
import io.mpos.shared.accessories.modules.listener.EncryptionInitializeListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;

public class MiuraSecurityModule extends AbstractSecurityModule {

    public MiuraSecurityModule(PaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void activateEncryption(AccessoryKeys keys, final EncryptionActivateListener listener) {

        // The prompt is looked up with the accessory's settings through initFromPaymentAccessory
        // and comes back already centered.
        String[] frame = LocalizationServer.getInstance().getCenteredLocalizationArray(
                new LocalizationPromptParameters.Builder(LocalizationPrompt.UPDATING_DEVICE_KEY_INJECTION).initFromPaymentAccessory(mAccessory).build());

        // The uploader gets the frame after Helper.ensureStringArrayWithSize has been applied with
        // a size of 4, not the raw localized array.
        frame = Helper.ensureStringArrayWithSize(frame, 4);

        // Each cast in this class assumes mAccessory is a MiuraPaymentAccessory; any other
        // accessory fails with ClassCastException.
        MiuraFileUploader keyInjection = new MiuraFileUploader((MiuraPaymentAccessory) mAccessory, frame, new MiuraKeyUploadListener(this, listener));
        // SRED key files use the 0001 suffix and PIN key files use 0002; each pair of key and
        // signature shares its slot number. After all files upload, MiuraKeyUploadListener runs the P2PE IMPORT.
        keyInjection.addTextFile("HSM.crt", keys.getHsmPublicKey(), true);
        // The certificate and IKSN values go through addTextFile and the key blocks and signatures
        // through addBytesFile; each call passes a file name, content taken from keys, and the
        // same true flag.
        keyInjection.addBytesFile("dukpt-sred-0001.tr31", keys.getSredKey(), true);
        keyInjection.addTextFile("dukpt-sred-iksn-0001.txt", keys.getSredIksn(), true);
        keyInjection.addBytesFile("kbpk-0001.rsa", keys.getSredTerminalManagementKey(), true);
        keyInjection.addBytesFile("kbpk-0001.rsa.sig", keys.getSredTerminalManagementSignature(), true);
        keyInjection.addBytesFile("dukpt-pin-0002.tr31", keys.getPinKey(), true);
        keyInjection.addTextFile("dukpt-pin-iksn-0002.txt", keys.getPinIksn(), true);
        keyInjection.addBytesFile("kbpk-0002.rsa", keys.getPinTerminalManagementKey(), true);
        keyInjection.addBytesFile("kbpk-0002.rsa.sig", keys.getPinTerminalManagementSignature(), true);
        // start runs only after all nine files are added, so the upload begins with the complete
        // set.
        keyInjection.start();
    }

    @Override
    public void completeAuthenticationChallenge(byte[] challengeResult, GenericOperationSuccessFailureListener listener) {

    }

    @Override
    public void getEncryptionStatus(final EncryptionGetStatusListener listener) {
        // Reports the SRED and PIN states separately through MiuraEncryptionStatusListener.
        EncryptionStatusOperation encryptionStatus = new EncryptionStatusOperation((MiuraPaymentAccessory) mAccessory, new MiuraEncryptionStatusListener(this, listener));
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(encryptionStatus);
    }

    @Override
    public void initializeEncryption(final EncryptionInitializeListener listener) {
        // INITIALIZE step; on success, MiuraP2peInitializeListener reads the device's certificates and IKSN.
        P2PEChainHandler p2peInitialize = new P2PEChainHandler((MiuraPaymentAccessory) mAccessory, P2PEOperation.INITIALIZE, new MiuraP2peInitializeListener(this, listener));
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(p2peInitialize);
    }

    @Override
    public void startAuthenticationChallenge(byte[] challenge, GenericOperationSuccessFailureListener listener) {

    }
}
