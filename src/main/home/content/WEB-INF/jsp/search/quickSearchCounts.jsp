<%@ page contentType="application/json; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>${countsOnlyJson}
