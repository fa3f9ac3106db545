package com.evbevex.fisheye.web.login;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.user.UserManager;
import com.opensymphony.xwork.ActionSupport;

import java.util.List;

import javax.annotation.Resource;

public class BaseLoginAction extends ActionSupport {

    @Resource
    private UserManager userManager;
    protected User user;

    public BaseLoginAction()
    {
        // Starts with an empty User so subclasses can set fields on it before any lookup replaces
        // it.
        this.user = new User();
    }

    protected UserManager getUserManager()
    {
        return userManager;
    }

    /**
     * Returns a list of error messages or null if not errors
     * @param fieldKey
     * @return a list of error messages or null if not errors
     */
    public List getFieldErrors(String fieldKey) {
        if (getFieldErrors() != null) {
            Object errors = getFieldErrors().get(fieldKey);
            // A field entry that is not a List is also reported as null.
            if (errors instanceof List)
                return (List) errors;
        }

        return null;
    }

}
