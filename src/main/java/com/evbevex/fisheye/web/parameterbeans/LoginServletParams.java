/*
 * Holds the login page's error message and captcha id, both null until set; it carries no
 * repository state.
 */
package com.evbevex.fisheye.web.parameterbeans;

/**
 * What the login page shows after a failed attempt.
 */
public class LoginServletParams {
    private String errormsg;
    private String captchaId;

    public String getErrormsg() {
        return errormsg;
    }

    public void setErrormsg(String errormsg) {
        this.errormsg = errormsg;
    }

    public String getCaptchaId() {
        return captchaId;
    }

    public void setCaptchaId(String captchaId) {
        this.captchaId = captchaId;
    }
}
