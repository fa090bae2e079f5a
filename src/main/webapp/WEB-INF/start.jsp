<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Lazy ETL: seismic data</title>
<style>pre { background: #eee; padding: 4px; overflow: auto; } img { display: block; max-width: 100%; }</style>
</head>
<body>
<h1>Lazy ETL: seismic data</h1>
<s:iterator value="queryStrings" status="st">
<textarea id="query<s:property value="#st.count"/>" hidden><s:property/></textarea>
</s:iterator>
<s:form action="runquery" theme="simple">
	<s:select name="querySelector" list="queries" headerKey="" headerValue="-- edit a query --"
		onchange="if (this.selectedIndex > 0) this.form.queryText.value = document.getElementById('query' + this.selectedIndex).value"/>
	<br>
	<s:textarea name="queryText" rows="6" cols="100"/>
	<br>
	<s:submit value="Run"/>
</s:form>
<s:form action="cleanup" theme="simple"><s:submit value="Clean up the gallery"/></s:form>
<h2>Compiled plan</h2>
<pre id="compiledMalPlan"><s:property value="compiledMalPlan"/></pre>
<h2>Runtime plan</h2>
<pre id="runtimeMalPlan"><s:property value="runtimeMalPlan"/></pre>
<h2>Query output</h2>
<pre id="queryOutput"><s:property value="queryOutput"/></pre>
<h2>Cached files</h2>
<pre id="cachedFiles"><s:property value="cachedFiles"/></pre>
<h2>Extracted files</h2>
<pre id="extractedFiles"><s:property value="extractedFiles"/></pre>
<h2>Charts</h2>
<s:iterator value="images">
<img src="<s:property value="url"/>" alt="<s:property value="title"/>" title="<s:property value="title"/>">
</s:iterator>
</body>
</html>
