/*
 * Keeps one Configuration in a DbCollection under the fixed key "configuration" and converts it to
 * and from LocalConfigurationDto. The two converters share one DTOConversionHelper. Each public
 * method returns at once and does its store call on a Bolts background task, so results arrive on
 * that background thread. A StorageException is turned into an MposError by toMposError and passed
 * to onFailure. A cancelled task, or any other exception, reaches the same callback through the
 * chained ResultContinuation as INTERNAL_INCONSISTENCY.
 */
package io.mpos.storage2;

import bolts.Continuation;
import bolts.Task;

import io.mpos.net.tls.Callback;
import io.mpos.storage.DbCollection;
import io.mpos.storage.Record;
import io.mpos.storage.RecordList;
import io.mpos.storage.StorageException;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.offline.ConfigurationDtoToConfigurationConverter;
import io.mpos.shared.offline.ConfigurationToConfigurationDtoConverter;
import io.mpos.shared.offline.dto.LocalConfigurationDto;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.provider.configuration.Configuration;

import java.util.concurrent.Callable;

public class ConfigurationStorageImpl implements ConfigurationStorage {

    private final ConfigurationToConfigurationDtoConverter configurationToDtoConverter;

    private final ConfigurationDtoToConfigurationConverter dtoToConfigurationConverter;

    private final DbCollection<LocalConfigurationDto> store;

    public ConfigurationStorageImpl(DbCollection<LocalConfigurationDto> store) {
        this.store = store;
        DTOConversionHelper dtoConversionHelper = new DTOConversionHelper();
        configurationToDtoConverter = new ConfigurationToConfigurationDtoConverter(dtoConversionHelper);
        dtoToConfigurationConverter = new ConfigurationDtoToConfigurationConverter(dtoConversionHelper);
    }

    /**
     * Maps storage codes to errors: INVALID_PARAMETER becomes PARAMETER_INVALID and NOT_FOUND
     * becomes SDK_CONFIGURATION_MISSING, and both keep the exception's message. Every other code
     * wraps the exception itself.
     */
    private MposError toMposError(StorageException ex) {
        switch (ex.getCode()) {
            case INVALID_PARAMETER:
                return new DefaultMposError(ErrorType.PARAMETER_INVALID, ex.getMessage());
            case NOT_FOUND:
                return new DefaultMposError(ErrorType.SDK_CONFIGURATION_MISSING, ex.getMessage());
            case INSERT_FAILED:
            case READ_FAILED:
            case UPDATE_FAILED:
            case DELETE_FAILED:
                return new DefaultMposError(ex);
            default:
                return new DefaultMposError(ex);
        }
    }


    @Override
    public void getConfiguration(final Callback<Configuration> callback) {
        Log.i("ConfigStorage","getConfiguration");
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Reads under the same fixed key that setConfiguration writes and
                    // deleteConfiguration removes. first() is taken as the one stored DTO, and
                    // createConfiguration turns it back into a Configuration before it goes to
                    // onSuccess.
                    RecordList<LocalConfigurationDto> configurationRecord = store.fetchById("configuration");

                    Configuration configuration = dtoToConfigurationConverter.createConfiguration(configurationRecord.first().getValue());
                    callback.onSuccess(configuration);
                } catch (StorageException ex) {
                    Log.d("ConfigStorage","insert failed:"+ex.getMessage());
                    MposError error = toMposError(ex);
                    callback.onFailure(error);
                }
                return null;
            }
        }).continueWith(new ResultContinuation(callback));
    }



    @Override
    public void setConfiguration(final Configuration configuration, final Callback<Void> callback) {
        Log.i("ConfigStorage","setConfiguration");
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Conversion runs inside the try, but only StorageException is caught. Any
                    // other exception from the converter or the store faults the task and is
                    // reported by ResultContinuation instead of the catch below.
                    LocalConfigurationDto localConfigurationDto = configurationToDtoConverter.createConfigurationDto(configuration);


                    Record<LocalConfigurationDto> record = new Record<>(localConfigurationDto);
                    // replace() under the fixed key, unlike insert() in the other stores, so each call
                    // takes the place of the previous configuration.
                    store.replace("configuration", record);
                    callback.onSuccess(null);
                } catch (StorageException ex) {
                    Log.d("ConfigStorage","insert failed:"+ex.getMessage());
                    MposError error = toMposError(ex);
                    callback.onFailure(error);
                }
                return null;
            }
        }).continueWith(new ResultContinuation(callback));
    }

    @Override
    public void deleteConfiguration(final Callback<Void> callback) {
        Log.i("ConfigStorage","deleteConfiguration");
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Removes the record under the shared fixed key, so a later getConfiguration
                    // reads whatever the store returns for a missing key until setConfiguration
                    // writes again.
                    store.deleteById("configuration");
                    callback.onSuccess(null);
                } catch (StorageException ex) {
                    Log.d("ConfigStorage","delete failed:"+ex.getMessage());
                    MposError error = toMposError(ex);
                    callback.onFailure(error);
                }
                return null;
            }
        }).continueWith(new ResultContinuation(callback));
    }

    /**
     * Chained after every background call whatever its outcome. It acts only on a cancelled or
     * faulted task, because a normal completion has already called onSuccess or onFailure inside
     * call(). The error it builds carries task.getError() both in its message text and through
     * add().
     */
    private class ResultContinuation<T> implements Continuation<Void, Void> {

        private Callback<T> callback;

        ResultContinuation(Callback<T> callback) {
            this.callback = callback;
        }

        @Override
        public Void then(Task<Void> task) throws Exception {
            // isFaulted() holds when call() threw something other than StorageException, which the
            // try blocks do not catch. Examples are a failure inside a converter, or an exception
            // thrown by the callback itself.
            if (task.isCancelled() || task.isFaulted()) {
                DefaultMposError mposError = new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "Configuration storage error:"+task.getError());
                mposError.add(task.getError());
                callback.onFailure(mposError);
            }
            return null;
        }

    }

}
