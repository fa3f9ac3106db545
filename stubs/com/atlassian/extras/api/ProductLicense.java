// Stand-in for the vendor's licence library (com.atlassian.extras): a decoded product licence. The
// stand-in library decodes no key, so no instance of this ever exists; the members are those the
// program reads from a licence.
package com.atlassian.extras.api;

import java.util.Date;

public interface ProductLicense
{
    Product getProduct();

    Organisation getOrganisation();

    String getDescription();

    LicenseType getLicenseType();

    boolean isEvaluation();

    Date getPurchaseDate();

    /**
     * @return null when the licence never expires
     */
    Date getExpiryDate();

    boolean isExpired();

    Date getGracePeriodEndDate();

    boolean isGracePeriodExpired();

    Date getMaintenanceExpiryDate();

    boolean isMaintenanceExpired();

    int getMaximumNumberOfUsers();

    boolean isUnlimitedNumberOfUsers();

    String getProperty(String name);

    String getSupportEntitlementNumber();
}
