<%@ page contentType="application/json; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>{"path": "<c:out value="${p.fpath}"/>", "rev": "<c:out value="${p.rev}"/>"}
