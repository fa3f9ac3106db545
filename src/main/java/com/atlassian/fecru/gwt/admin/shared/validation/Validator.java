package com.atlassian.fecru.gwt.admin.shared.validation;

/**
 * Checks an object and records each problem found.
 */
public interface Validator<T> {
    /**
     * Adds a message for each problem of the object to messages.
     */
    void validate(T object, ValidationMessages messages);

    class Utils {
        private Utils() {
        }

        /**
         * @throws ValidationException if the validator found any problem
         */
        public static <T> void validateAndThrowIfNonEmpty(T object, Validator<? super T> validator) throws ValidationException {
            ValidationMessages messages = new ValidationMessages();
            validator.validate(object, messages);
            if (!messages.isEmpty()) {
                throw new ValidationException(messages);
            }
        }
    }
}
