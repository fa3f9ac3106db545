<#-- Asks the user to confirm a password reset: the link mails a new password. -->
<p>${displayName?html}, a new ${appnametag?html} password was asked for the account ${username?html} (${email?html}).</p>
<p>To have one sent to you, follow <a href="${siteurl?html}/login/passwordReset.do?usernameOrEmail=${username?url('UTF-8')}&amp;code=${code?url('UTF-8')}">this link</a> (it works for one day).</p>
<p>If you did not ask for it, ignore this mail; your password stays as it is.</p>
