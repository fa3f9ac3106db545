<#-- Asks the user to confirm a password reset: the link mails a new password. -->
${displayName}, a new ${appnametag} password was asked for the account ${username} (${email}).
To have one sent to you, follow this link (it works for one day):
${siteurl}/login/passwordReset.do?usernameOrEmail=${username?url('UTF-8')}&code=${code?url('UTF-8')}
If you did not ask for it, ignore this mail; your password stays as it is.
