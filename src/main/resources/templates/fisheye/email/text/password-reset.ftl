<#-- The new password of a reset. -->
${displayName}, your new ${appnametag} password for the account ${username} is: ${password}
Log in at ${siteurl}/login
