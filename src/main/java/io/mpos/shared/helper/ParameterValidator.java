/*
 * Checks parameter lists against a parallel list of names and throws an MposRuntimeException
 * wrapping a DefaultMposError at the first failure. Both lists are walked together, so checking
 * stops at the end of the shorter list and any extra parameters or names are ignored.
 * checkNullOrEmpty runs the null pass before the empty pass.
 */
package io.mpos.shared.helper;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.errors.DefaultMposError;

import java.util.Iterator;
import java.util.List;

public final class ParameterValidator {

    public static void checkEmpty(List<String> parameters, List<String> names) {
        Iterator<String> parameterIterator = parameters.iterator();
        Iterator<String> namesIterator = names.iterator();

        while (parameterIterator.hasNext() && namesIterator.hasNext()) {
            String parameter = parameterIterator.next();
            String name = namesIterator.next();

            // A null element reaching this line throws NullPointerException rather than
            // PARAMETER_INVALID, which is why checkNullOrEmpty runs checkNull first.
            if (parameter.isEmpty()) {
                throwException(ErrorType.PARAMETER_INVALID, name + " is empty");
            }
        }
    }

    public static void checkNull(List<Object> parameters, List<String> names) {
        Iterator<Object> parameterIterator = parameters.iterator();
        Iterator<String> namesIterator = names.iterator();

        while (parameterIterator.hasNext() && namesIterator.hasNext()) {
            Object parameter = parameterIterator.next();
            String name = namesIterator.next();
            if (parameter == null) {
                // Null is reported as PARAMETER_MISSING, while an empty string is reported as
                // PARAMETER_INVALID.
                throwException(ErrorType.PARAMETER_MISSING, name + " is null");
            }
        }
    }

    public static void checkNullOrEmpty(List<String> parameters, List<String> names) {
        // The double cast passes the same String list through as a List<Object>; no new list is
        // built.
        checkNull((List<Object>) (Object) parameters, names);
        checkEmpty(parameters, names);
    }

    private static void throwException(ErrorType errorType, String debugMessage) {
        throw new MposRuntimeException(new DefaultMposError(errorType, debugMessage));
    }
}
