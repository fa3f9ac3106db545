/*
 * Base for batch creators that gives each one a template renderer, created by default and
 * replaceable through the protected setter.
 */
package com.evbevex.crucible.notification.batch.creators;

public abstract class AbstractBatchCreator implements BatchCreator {

    protected EmailTemplateRender emailTemplateRender = new EmailTemplateRender();

    protected void setEmailTemplateRender(EmailTemplateRender emailTemplateRender) {
        this.emailTemplateRender = emailTemplateRender;
    }

}
