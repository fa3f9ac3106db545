<%@ page contentType="text/html; charset=UTF-8" %><%
    // "/" is the home page (rewritten by the TotalityFilter to the home action)
    response.sendRedirect(request.getContextPath() + "/home");
%>
