<#-- The new password of a reset. -->
<p>${displayName?html}, your new ${appnametag?html} password for the account ${username?html} is: <b>${password?html}</b></p>
<p><a href="${siteurl?html}/login">Log in</a></p>
