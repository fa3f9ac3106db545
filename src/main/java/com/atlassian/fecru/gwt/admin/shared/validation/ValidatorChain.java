package com.atlassian.fecru.gwt.admin.shared.validation;

/**
 * Runs several validators over one object, in order, collecting all their messages.
 */
public class ValidatorChain {
    private ValidatorChain() {
    }

    public static <T> ValidationMessages validate(T object, Validator<? super T>... validators) {
        ValidationMessages messages = new ValidationMessages();
        for (Validator<? super T> validator : validators) {
            validator.validate(object, messages);
        }
        return messages;
    }

    /**
     * @throws ValidationException with every message, if any validator found a problem
     */
    public static <T> void validateAndThrowIfNotEmpty(T object, Validator<? super T>... validators) throws ValidationException {
        ValidationMessages messages = validate(object, validators);
        if (!messages.isEmpty()) {
            throw new ValidationException(messages);
        }
    }
}
