/*
 * Answers each request inside a Zuul pre filter instead of letting Zuul forward it. run() looks up
 * the routing config for the "method" parameter. It then adjusts the configured priority from the
 * current network type, the entry point and any promotion location already stored for the
 * request's flowNo, and builds an ordered list of local, market and remote base URLs. The private
 * onRoute overload walks that list with a RestTemplate, calling the per-URL onRoute for each
 * attempt, and decides from the priority rules whether to try the next URL or merge results. It
 * writes the final ServiceResponse JSON into the RequestContext with status 200. The promotion
 * location is shared state in RouteLocatorService: run reads it, onRoute writes it on the
 * answering call, and run clears it when flowEnd is sent.
 */
package com.dorritor.posadapter.gateway.filter;

import com.alibaba.fastjson.JSON;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;
import com.product.util.SpringContext;
import com.dorritor.posadapter.gateway.constant.RouteCode;
import com.dorritor.posadapter.gateway.entity.RouteMethodBean;
import com.dorritor.posadapter.gateway.entity.ServiceResponse;
import com.dorritor.posadapter.gateway.entity.ServiceSession;
import com.dorritor.posadapter.gateway.intf.RestTemplateCallback;
import com.dorritor.posadapter.gateway.intf.RouteLocatorService;
import com.dorritor.posadapter.gateway.plugin.RoutePluginService;
import com.dorritor.posadapter.gateway.util.StatisticUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriTemplate;

/**
 * 分发过滤器 前置处理
 */
public class DispatchPreFilter extends ZuulFilter {

	final static private Logger logger = LoggerFactory.getLogger(DispatchPreFilter.class);

	/**
	 * Matches load-balancer failure text of the form "No instances available for X"; the named
	 * group eurekaInstance captures X so the failure response can name the unavailable service.
	 */
	final private static Pattern pattern = Pattern.compile("No\\s+instances\\s+available\\s+for\\s*(?<eurekaInstance>.+)");

	/**
	 * Supplies the per-method route config, current network type and training mode, and reads,
	 * writes and clears the promotion location stored per flowNo.
	 */
	private RouteLocatorService routeService;

	/**
	 * Maps method names to Spring bean names of RoutePluginService; a matching plugin may rewrite
	 * the POST body between the first and second call of a local-then-remote route.
	 */
	private FilterProperties plugins;

	public DispatchPreFilter(RouteLocatorService routeService, FilterProperties plugins) {
		this.routeService = routeService;
		this.plugins = plugins;
	}

	/**
	 * 前置过滤器
	 */
	@Override
	public String filterType() {
		// Pre phase: whenever this filter writes a response it also calls
		// setSendZuulResponse(false), so Zuul's routing filters do not forward the request
		// afterwards.
		return "pre";
	}

	@Override
	public int filterOrder() {
		return 1;
	}

	/**
	 * 不进行过滤判断
	 */
	@Override
	public boolean shouldFilter() {
		// Runs for every request; one without a "method" parameter only passes through the
		// statistics counters in run.
		return true;
	}

	/**
	 * Turns a configured base URL into the URL given to setRouteHost; a malformed value becomes an
	 * unchecked IllegalStateException that propagates out of run.
	 */
	private URL getUrl(String target) {
		try {
			return new URL(target);
		}
		catch (MalformedURLException ex) {
			throw new IllegalStateException("Target URL is malformed", ex);
		}
	}

	/**
	 * Joins a multi-valued parameter with commas, e.g. ["1","2"] gives "1,2"; an empty array gives
	 * "".
	 */
	private String getArray(String[] arrayData) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < arrayData.length; i++) {
			String data = arrayData[i];
			builder.append(data);
			if (i < arrayData.length - 1) {
				builder.append(",");
			}
		}
		return builder.toString();
	}

	/**
	 * 当前转发方法
	 */
	private ServiceResponse onRoute(RequestContext ctx, RestTemplate template, String signMethod, StringBuffer logBuffer, String httpMethod, String remoteURL,
			HttpEntity<String> postEntity, Map<String, String> params, RestTemplateCallback callback, StringBuffer urlBuffer) {

		// Makes one HTTP call for one candidate URL and always returns a ServiceResponse: a call
		// failure is caught and turned into a failure response. The callback gets onSuccessful
		// after parsing, or onFailure from the catch block.
		String methodName = params.get("method");

		logger.info("Route current request url ----> {}", remoteURL);

		// A training mode of "0" is logged as training mode; any other value is logged as sales
		// mode.
		logger.info("Current POS mode: {}", ("0".equals(routeService.getTrainMode()) ? "培训模式" : "销售模式"));

		if (StringUtils.isNoneBlank(signMethod) && "query".equalsIgnoreCase(signMethod)) {

			// This expansion only builds the log line; the real call expands remoteURL again
			// through the RestTemplate.
			UriTemplate templateNormal = new UriTemplate(remoteURL);

			String requestURL = templateNormal.expand(params).toString();

			logBuffer.append(String.format("RequestURL:%1$s\r\n", requestURL));

			if ("POST".equalsIgnoreCase(httpMethod)) {
				// The request body is logged for POST except for the posupdatestamp.syncData
				// method.
				if (methodName != null && !methodName.contains("pos.posupdatestamp.syncData")) {
					logBuffer.append(String.format("RequestDat:%1$s\r\n", postEntity));
				}
			}
		}

		ServiceResponse response = null;
		ResponseEntity<String> responseEntity = null;
		try {
			if (!StringUtils.isEmpty(remoteURL)) {
				// Records the URL as RestTemplate's own handler expands it, so the caller can log
				// the exact address tried.
				URI expanded = template.getUriTemplateHandler().expand(remoteURL, params);
				if (expanded != null) {
					urlBuffer.append(expanded.toString());
				} else {
					urlBuffer.append(String.format("解析参数失败:%1$s", remoteURL));
				}
			}

			// For POST only the body is kept and wrapped in a 200 OK entity, so the remote status
			// code is not carried forward; GET keeps the returned entity.
			if ("POST".equalsIgnoreCase(httpMethod)) {
				String result = template.postForEntity(remoteURL, postEntity, String.class, params).getBody();
				responseEntity = ResponseEntity.ok(result);
			}
			else {
				responseEntity = template.getForEntity(remoteURL, String.class, params);
			}

			String result = responseEntity.getBody();

			if (StringUtils.isNoneBlank(signMethod) && "query".equalsIgnoreCase(signMethod)) {

				// Response text is logged for every method except syjmainlog.searchNewData.
				if (methodName != null && !methodName.contains("pos.syjmainlog.searchNewData")) {
					logBuffer.append(String.format("ResponseDat:%1$s\r\n", result));
				}
				else {
					logger.info("remoteURL contain pos.syjmainlog.searchNewData");
				}
			}

			// The remote body must be JSON shaped like ServiceResponse; a parse error lands in the
			// catch block below like any transport error.
			response = JSON.parseObject(result, ServiceResponse.class);

			if (callback != null) {
				callback.onSuccessful(response);
			}
		}
		catch (Exception e) {

			String message = e.getMessage();

			e.printStackTrace();

			if (StringUtils.isNoneBlank(signMethod) && "query".equalsIgnoreCase(signMethod)) {

				if (methodName != null && !methodName.contains("pos.syjmainlog.searchNewData")) {
					logBuffer.append(String.format("ResponseDat:%1$s\r\n", message));
				}
				else {
					logger.info("remoteURL contain pos.syjmainlog.searchNewData");
				}
			}

			//处理服务不可用的异常信息
			boolean isServiceInvalid = false;

			// A null or blank message skips the match and falls through to the generic failure.
			if(StringUtils.isNotBlank(message)){
				Matcher matcher = pattern.matcher(message);
				if(matcher.find()){
					isServiceInvalid = true;

					String eurekaInstance = matcher.group("eurekaInstance");
					response = ServiceResponse.buildFailure(null, "10000", "服务【{0}】不可用", eurekaInstance);

					// On an unavailable-service match, the failure is also written straight into
					// the RequestContext as a 200 response with Zuul forwarding disabled.
					ctx.setSendZuulResponse(false);
					ctx.setResponseStatusCode(200);
					ctx.setResponseBody(JSON.toJSONString(response));
					ctx.getResponse().setContentType("text/html;charset=UTF-8");
				}
			}


			// Other exceptions get a failure built with a placeholder session (ids 0, locale
			// zh_CN) that carries the exception message.
			if(!isServiceInvalid) {
				ServiceSession session = new ServiceSession();
				session.setEnt_id(0L);
				session.setUser_id(0L);
				session.setLocale("zh_CN");
				response = ServiceResponse.buildFailure(session, "10000", "远程请求出现异常:【{0}】", message);
			}

			// The outer onRoute relies on this callback to learn whether the attempt failed, since
			// the returned response alone does not carry that flag.
			if (callback != null) {
				callback.onFailure(response);
			}
		}

		return response;
	}

	/**
	 * Copies request parameters into an ordered map and appends a matching URI template query to
	 * buffer. Example: ?method=x&ids=1&ids=2 gives {method=x, ids=1,2} and
	 * "?method={method}&ids={ids}". RestTemplate later fills the placeholders from the map.
	 */
	private Map<String, String> onGetURLParams(HttpServletRequest request, StringBuffer buffer) {
		Map<String, String> response = new LinkedHashMap<String, String>();
		boolean first = true;
		Map<String, String[]> map = request.getParameterMap();
		if (map != null) {
			for (Map.Entry<String, String[]> entry : map.entrySet()) {
				String keyName = entry.getKey();
				String keyValue = getArray(entry.getValue());
				response.put(keyName, keyValue);
				buffer.append(String.format("%1$s%2$s={%2$s}", first ? "?" : "&", keyName));
				if (first) {
					first = false;
				}
			}
		}
		return response;
	}

	/**
	 * Builds the entity forwarded on POST from the raw request body and its content type; any
	 * other method returns null. An unparsable content type surfaces as InvalidMediaTypeException,
	 * which the caller catches together with IOException.
	 */
	private HttpEntity<String> onGetHttpEntity(HttpServletRequest request, String httpMethod, String contentType, StringBuffer buffer)
			throws IOException {
		HttpEntity<String> response = null;
		ServletInputStream inputStream = null;
		String postParams = null;
		if ("POST".equalsIgnoreCase(httpMethod)) {
			HttpHeaders headers = new HttpHeaders();
			MediaType type = MediaType.parseMediaType(contentType);
			headers.setContentType(type);
			inputStream = request.getInputStream();
			// The body stream is read once here and decoded as UTF-8.
			String body = StreamUtils.copyToString(inputStream, Charset.forName("UTF-8"));
			byte[] reqBodyBytes = body.getBytes();
			postParams = new String(reqBodyBytes);
			response = new HttpEntity<>(postParams, headers);
		}
		return response;
	}

	/**
	 * Log label for the network type; any value other than 0, 1 or 2 becomes, for example,
	 * "[7]-未知网络类型".
	 */
	private String getNetTypeName(int netType) {

		String netTopic = String.format("[%1$d]-未知网络类型", netType);

		if (netType == 0) {
			netTopic = "0-脱机：zuul调用款机本地服务";
		}
		else if (netType == 1) {
			netTopic = "1-在线：zuul按照fisrtPriority规则执行调用服务，默认规则-云端-前置机-本地，小票数据是本地-云端";
		}
		else if (netType == 2) {
			netTopic = "2-离线：zuul按照fisrtPriority规则执行调用服务 这里没有云端，所以小票只保存在款及本地，等到在线时上传";
		}

		return netTopic;
	}

	/**
	 * Log label for a priority code; values outside the nine listed constants get the bracketed
	 * unknown label.
	 */
	private String getPriorityTypeName(int priorityType) {

		String priorityTopic = String.format("[%1$d]-未知网络类型", priorityType);

		if (RouteCode.Priority.FIRST_LOCAL.equals(priorityType)) {
			priorityTopic = "1-本地优先";
		}
		else if (RouteCode.Priority.FIRST_REMOTE.equals(priorityType)) {
			priorityTopic = "2-远程优先";
		}
		else if (RouteCode.Priority.LOCAL_AND_REMOTE.equals(priorityType)) {
			priorityTopic = "3-先本地再远程";
		}
		else if (RouteCode.Priority.ONLY_LOCAL.equals(priorityType)) {
			priorityTopic = "4-只允许本地";
		}
		else if (RouteCode.Priority.ONLY_REMOTE.equals(priorityType)) {
			priorityTopic = "5-只允许云端";
		}
		else if (RouteCode.Priority.ONLY_MARKET.equals(priorityType)) {
			priorityTopic = "6-只允许门店前置机";
		}
		else if (RouteCode.Priority.LOCAL_AND_MARKET.equals(priorityType)) {
			priorityTopic = "7-先本地再前置机";
		}
		else if (RouteCode.Priority.FIRST_MARKET.equals(priorityType)) {
			priorityTopic = "8-前置机优先";
		}
		else if (RouteCode.Priority.ORDER_CUSTOMER.equals(priorityType)) {
			priorityTopic = "9-方法自定义优先";
		}

		return priorityTopic;
	}

	/**
	 * Log label for the stored promotion location flag L, R or M; null, blank or any other value
	 * gives the unknown label.
	 */
	private String getPromotionFlowName(String promotionFlowFlag) {

		String popTopic = "未知促销控制";

		if ("L".equals(promotionFlowFlag)) {
			popTopic = "一致性本地";
		}
		else if ("R".equals(promotionFlowFlag)) {
			popTopic = "一致性远程";
		}
		else if ("M".equals(promotionFlowFlag)) {
			popTopic = "一致性门店";
		}

		return popTopic;
	}

	/**
	 * Log label for the entry point; any value other than 1, 4, 5 or 6 is shown as "0-遵从Priority".
	 */
	private String getEntryPointName(int entryPoint) {

		String response = "0-遵从Priority";

		if (entryPoint == 1) {
			response = "1-需要考虑一致性";
		}
		else if (entryPoint == 4) {
			response = "4-专属本地";
		}
		else if (entryPoint == 5) {
			response = "5-专属云端";
		}
		else if (entryPoint == 6) {
			response = "6-专属前置机";
		}

		return response;
	}

	/**
	 * Tries remoteURLs in order for the current request and writes one JSON ServiceResponse into
	 * the RequestContext. After each attempt the priority decides whether to try the next URL or
	 * to finish, possibly combining the first and current results. On the answering attempt it may
	 * also store the promotion location for flowNo.
	 */
	private void onRoute(String hintMsg, int netType, String flowNo, String promotionFlowFlag, Integer entryPoint, String signMethod, String methodName,
			Integer firstPriority, int connectTimeout, int readTimeout, RouteMethodBean model, String... remoteURLs) {

		final RequestContext ctx = RequestContext.getCurrentContext();

		HttpServletRequest request = ctx.getRequest();

		RestTemplate template = null;
		// A new RestTemplate is built per request; each timeout is applied only when positive, and
		// with both at zero or below the default factory is used.
		if (connectTimeout <= 0 && readTimeout <= 0) {
			template = new RestTemplate();
		}
		else {
			SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
			if (connectTimeout > 0) {
				requestFactory.setConnectTimeout(connectTimeout);
			}
			if (readTimeout > 0) {
				requestFactory.setReadTimeout(readTimeout);
			}
			template = new RestTemplate(requestFactory);
		}

		ServiceResponse responseFirst = null;

		StringBuffer logBuffer = new StringBuffer();

		StringBuffer priorityBuffer = new StringBuffer();
		// "%80s" of "" yields 80 spaces, so this appends a rule of 80 "=" between ">" and "<"; the
		// closing rules below use "-".
		priorityBuffer.append(String.format("\r\n>%1$80s<\r\n", "").replaceAll(" ", "="));
		String netTopic = getNetTypeName(netType);

		String popTopic = getPromotionFlowName(promotionFlowFlag);

		priorityBuffer.append(
				String.format("Method:%1$s NetType:%2$s PromotionFlow:%3$s flowNo:%4$s\r\n", methodName, netTopic, popTopic, flowNo));
		priorityBuffer.append(hintMsg);
		priorityBuffer.append(String.format("<%1$80s>\r\n", "").replaceAll(" ", "-"));

		try {

			String requestURI = request.getRequestURI();

			String contentType = request.getContentType();

			String httpMethod = request.getMethod();

			StringBuffer queryBuffer = new StringBuffer();

			// params holds the values and queryBuffer the placeholder query string that is
			// appended to every candidate URL.
			Map<String, String> params = onGetURLParams(request, queryBuffer);

			HttpEntity<String> postEntity = null;
			try {
				// If the body cannot be read or the content type is invalid, no URL is tried: the
				// error JSON is written to the context and the method returns.
				postEntity = onGetHttpEntity(request, httpMethod, contentType, queryBuffer);
			}
			catch (IOException | InvalidMediaTypeException e) {

				ServiceResponse response = ServiceResponse.buildFailure(null, "10000", "转换服务POST参数异常:【{0}】", e.getMessage());

				String message = JSON.toJSONString(response);

				if (StringUtils.isNoneBlank(signMethod) && "query".equalsIgnoreCase(signMethod)) {
					if (methodName != null && !methodName.contains("pos.syjmainlog.searchNewData")) {
						logBuffer.append(String.format("ReturnData:%1$s\r\n", message));
					}
				}

				ctx.setSendZuulResponse(false);
				ctx.setResponseStatusCode(200);
				ctx.setResponseBody(message);
				ctx.getResponse().setContentType("text/html;charset=UTF-8");
				return;
			}

			// firstRun is true only during the first attempt; it is cleared in the finally below,
			// even when an attempt ends in continue.
			boolean firstRun = true;
			boolean errorRun = false;
			int urlLen = remoteURLs.length;
			for (int i = 0; i < remoteURLs.length; i++) {

				// Each attempt gets its own copy of the parameters, so removing "session" for one
				// URL does not affect later attempts.
				Map<String, String> tmpParams = new LinkedHashMap<String, String>(params);

				String remoteURL = remoteURLs[i];
				// A trailing slash is dropped so the base URL and the request path are not joined
				// with a double slash.
				if (remoteURL.endsWith("/")) {
					remoteURL = remoteURL.substring(0, remoteURL.length() - 1);
				}
				// 运行环境根路径
				String contextPath = request.getContextPath();

				// A context path of "/" or empty is left alone; a longer one is removed from the
				// request path before the path is appended.
				if (StringUtils.isNotEmpty(contextPath) && contextPath.length() > 1) {
					// 去掉根路径，获取正真的url
					requestURI = requestURI.replace(contextPath, "");
				}
				remoteURL = String.format("%1$s%2$s%3$s", remoteURL, requestURI.substring(8), queryBuffer.toString());

				//此方法不需要session
				if (remoteURL.contains(model.getRemoteURL()) && remoteURL.contains("session")) {
					remoteURL = remoteURL.replace("&session={session}", "");
					tmpParams.remove("session");
				}

				String loggerURL = remoteURL;

				ServiceResponse response = null;
				try {

					// A StringBuffer holder is used because the anonymous callback can only
					// capture effectively final variables; it ends up as "true" or "false".
					final StringBuffer errorRunResult = new StringBuffer();
					StringBuffer urlBuffer = new StringBuffer();
					response = onRoute(ctx, template, signMethod, logBuffer, httpMethod, remoteURL, postEntity, tmpParams,
							new RestTemplateCallback() {
								@Override
								public void onSuccessful(ServiceResponse response) {
									errorRunResult.append(false);
									priorityBuffer.append(String.format("Request:%1$s Successful\r\n", loggerURL));
								}

								@Override
								public void onFailure(ServiceResponse response) {
									errorRunResult.append(true);
									priorityBuffer.append(String.format("Request:%1$s Error:%2$s\r\n", loggerURL, response.getData().toString()));
								}
							}, urlBuffer);

					// errorRun is true only when onFailure ran during this attempt.
					errorRun = Boolean.valueOf(errorRunResult.toString());

					priorityBuffer.append(String.format("CurrentRun: %1$s \r\n", urlBuffer.toString()));
					// For the three "first X" priorities a failed attempt moves to the next URL.
					// If every URL fails this way, the loop ends and the unknown-error response
					// below is sent.
					if (errorRun && (RouteCode.Priority.FIRST_LOCAL.equals(firstPriority) || RouteCode.Priority.FIRST_REMOTE.equals(firstPriority)
							|| RouteCode.Priority.FIRST_MARKET.equals(firstPriority))) {
						priorityBuffer.append("首次运行且异常，本地优先、远程优先需要继续\r\n");
						continue;
					}

					if (firstRun) {

						// For local-then-remote/market, a first call returning "0" must be
						// followed by the second URL. An optional plugin can rebuild the POST body
						// from the first response first. A nonzero first result falls through and
						// is returned below.
						if (RouteCode.Priority.LOCAL_AND_REMOTE.equals(firstPriority)
								|| RouteCode.Priority.LOCAL_AND_MARKET.equals(firstPriority)) {
							if ("0".equals(response.getReturncode())) {
								priorityBuffer.append("首次运行，先本地后远程，返回代码成功，才算成功，否则需要继续\r\n");

								if (plugins != null && plugins.getPluginMap().containsKey(methodName)) {
									String serviceName = plugins.getPluginMap().get(methodName);
									RoutePluginService plugin = SpringContext.getBean(serviceName, RoutePluginService.class);
									postEntity = plugin.onAction(tmpParams, postEntity, response);
								}
								continue;
							}
							else {
								priorityBuffer.append("首次运行，先本地后远程，返回代码失败不需要继续\r\n");
							}
						}

						//只允许本地，转换返回代码
						if (RouteCode.Priority.ONLY_LOCAL.equals(firstPriority) && entryPoint == 3) {
							if ("0".equals(response.getReturncode())) {
								String trainMode = routeService.getTrainMode();
								if ("0".equals(trainMode)) {
									response.setReturncode("0");
								}
								else {
									response.setReturncode("1");
								}
							}
							else if ("101".equals(response.getReturncode())) {
								response.setReturncode("101");
							}
							else {
								response.setReturncode("2");
							}
						}
					}

					// Combines results for local-then-remote/market. A first-run failure keeps
					// "101" or becomes "2". If both calls return "0" the result is "0", with data
					// from the first call except for syjmain.doUpdate. If only the first returned
					// "0", a second "101" becomes "201" with the second call's data; otherwise the
					// code is "1" with the first call's data.
					if (RouteCode.Priority.LOCAL_AND_REMOTE.equals(firstPriority) || RouteCode.Priority.LOCAL_AND_MARKET.equals(firstPriority)) {
						if (firstRun) {
							priorityBuffer.append("本地都失败，远程都不请求\r\n");

							if ("101".equals(response.getReturncode())) {
								response.setReturncode("101");
							}
							else {
								response.setReturncode("2");
							}
						}
						else if ("0".equals(responseFirst.getReturncode())) {
							if ("0".equals(response.getReturncode())) {
								priorityBuffer.append("0-是本地和远程都成功\r\n");

								response.setReturncode("0");

								if (methodName.contains("pos.syjmain.doUpdate")) {
									response.setData(response.getData());
								}
								else {
									response.setData(responseFirst.getData());
								}
							}
							else {
								priorityBuffer.append("1-是本地成功\r\n");

								if ("101".equals(response.getReturncode())) {
									response.setReturncode("201");
								}
								else {
									response.setReturncode("1");
								}

								//数据展示以返回代码为主
								if (!"201".equals(response.getReturncode())) {
									response.setData(responseFirst.getData());
								}
								else {
									response.setData(response.getData());
								}
							}
						}
						else {
							priorityBuffer.append("2-两次都失败\r\n");

							response.setReturncode("2");
						}
					}

					logger.debug("request order:{}firstRun:{} flowNo:{} entryPoint:{} urlLen:{} ", i, firstRun, flowNo, entryPoint, urlLen);

					// For a consistent flow with no stored location, records where the answering
					// call went. First attempt: netType 2→M, 0→L, 1→R. Second of three: M for
					// first-local or first-remote, R for first-market. Last: R for first-local,
					// else L. E.g. first-local with three URLs, local fails and market answers at
					// i=1, so "M" is stored.
					if (entryPoint == 1 && StringUtils.isNotBlank(flowNo) && StringUtils.isBlank(promotionFlowFlag)) {
						if (firstRun) {
							if (netType == 2) {
								promotionFlowFlag = "M";
							}
							if (netType == 0) {
								promotionFlowFlag = "L";
							}

							if (netType == 1) {
								promotionFlowFlag = "R";
							}
						}
						else if (i == 1 && urlLen == 3) {
							if (RouteCode.Priority.FIRST_LOCAL.equals(firstPriority) || RouteCode.Priority.FIRST_REMOTE.equals(firstPriority)) {
								promotionFlowFlag = "M";
							}
							if (RouteCode.Priority.FIRST_MARKET.equals(firstPriority)) {
								promotionFlowFlag = "R";
							}
						}
						else if (i + 1 == urlLen) {
							//本地优先的最后一个是远程
							promotionFlowFlag = RouteCode.Priority.FIRST_LOCAL.equals(firstPriority) ? "R" : "L";
						}

						routeService.onEntryPointWriter(flowNo, promotionFlowFlag);
						priorityBuffer.append(String.format("首次调用【%1$s】写入请求位置:【%2$s】\r\n", flowNo, getPromotionFlowName(promotionFlowFlag)));
					}

					// Any attempt that reaches here ends the request: the response is written and
					// the loop stops.
					String message = JSON.toJSONString(response);

					if (StringUtils.isNoneBlank(signMethod) && "query".equalsIgnoreCase(signMethod)) {
						if (methodName != null && !methodName.contains("pos.syjmainlog.searchNewData")) {
							logBuffer.append(String.format("ReturnData:%1$s\r\n", message));
						}
					}

					ctx.setSendZuulResponse(false);
					ctx.setResponseStatusCode(200);

					ctx.setResponseBody(message);

					ctx.getResponse().setContentType("text/html;charset=UTF-8");

					return;
				}
				finally {
					// responseFirst keeps the first attempt's response, so the merge step above
					// can compare both calls on the second pass.
					if (firstRun) {
						firstRun = false;
						responseFirst = response;
					}
				}
			}

			// Reached only when the loop ends without returning, i.e. every attempt took a
			// continue branch.
			ServiceResponse response = ServiceResponse.buildFailure(null, "10000", "未知执行异常!");

			String message = JSON.toJSONString(response);

			if (StringUtils.isNoneBlank(signMethod) && "query".equalsIgnoreCase(signMethod)) {
				if (methodName != null && !methodName.contains("pos.syjmainlog.searchNewData")) {
					logBuffer.append(String.format("ReturnData:%1$s\r\n", message));
				}
			}

			ctx.setSendZuulResponse(false);
			ctx.setResponseStatusCode(200);
			ctx.setResponseBody(message);
			ctx.getResponse().setContentType("text/html;charset=UTF-8");

		}
		finally {
			// Both buffers are emitted at debug level only, after the response has been decided,
			// including on early returns.
			priorityBuffer.append(String.format("\r\n<%1$80s>\r\n", "").replaceAll(" ", "-"));
			logger.debug("{}", priorityBuffer.toString());
			if (StringUtils.isNoneBlank(signMethod) && "query".equalsIgnoreCase(signMethod)) {
				logger.debug("{}", logBuffer.toString());
			}
		}
	}

	/**
	 * 运行操作 修改转发地址
	 */
	@Override
	public Object run() {

		// Reads the routing inputs from the request and resolves the route config. It rejects
		// unsupported cases with a 200 JSON failure, adjusts the priority, builds the URL list and
		// delegates the calls to onRoute.
		RequestContext ctx = RequestContext.getCurrentContext();

		HttpServletRequest request = ctx.getRequest();

		String method = request.getParameter("method");

		String flowNo = request.getParameter("flowNo");

		String flowEnd = request.getParameter("flowEnd");

		String signMethod = request.getParameter("sign_method");
		String noFlowNo = request.getParameter("noFlowNo");

		final long startTimeMillis = System.currentTimeMillis();

		StringBuffer netChangeBuffer = new StringBuffer();

		// Counts the method as in flight; the matching decrement with elapsed time is at the end
		// of run.
		StatisticUtils.onIncrementMethod(method);

		// From here signMethod is always "query", so every branch that checks it for "query"
		// builds its log buffers.
		signMethod = "query";
		if (StringUtils.isNotBlank(method)) {

			// With no route config for the method, nothing is called and a failure naming the
			// method is returned.
			RouteMethodBean model = routeService.onConfigMethodReader(method);

			if (model == null) {

				ServiceResponse response = ServiceResponse.buildFailure(null, "10000", "执行方法【{0}】请求，没有找到路由配置", method);

				ctx.setSendZuulResponse(false);

				ctx.setResponseStatusCode(200);

				ctx.setResponseBody(JSON.toJSONString(response));

				ctx.getResponse().setContentType("text/html;charset=UTF-8");

				return null;
			}

			if ("pos.operuser.getLoginInfo".equalsIgnoreCase(method) || "pos.syjmain.syjLoginOut".equalsIgnoreCase(method)) {
			}

			//脱机模式直接走本地服务即可
			int netType = routeService.currentNetType();
			// The current network and configured priority are the first lines of the route trace
			// passed to onRoute.
			netChangeBuffer.append(String.format("\r\n当前网络:%1$s 配置优先级:%2$s\r\n", getNetTypeName(netType), getPriorityTypeName(model.getFirstPriority())));
			// With netType 0, these order and sync methods are refused with code 60003 before any
			// URL is built.
			if (netType == 0) {

				//脱机状态 禁用营销订单同步方法
				if ("efuture.omp.event.coupongain.recalc".equalsIgnoreCase(method)) {

					ServiceResponse response = ServiceResponse.buildFailure(null, "60003", "网络状态脱机不支持业务【营销订单同步】");

					ctx.setSendZuulResponse(false);

					ctx.setResponseStatusCode(200);

					ctx.setResponseBody(JSON.toJSONString(response));

					ctx.getResponse().setContentType("text/html;charset=UTF-8");

					return null;
				}

				//脱机状态 禁用订单全量接受方法
				if ("possv.order.synSales".equalsIgnoreCase(method)) {

					ServiceResponse response = ServiceResponse.buildFailure(null, "60003", "网络状态脱机不支持业务【订单全量接收】");

					ctx.setSendZuulResponse(false);

					ctx.setResponseStatusCode(200);

					ctx.setResponseBody(JSON.toJSONString(response));

					ctx.getResponse().setContentType("text/html;charset=UTF-8");

					return null;
				}

				//脱机状态 禁用订单异步查询
				if ("possv.order.synQuery".equalsIgnoreCase(method)) {

					ServiceResponse response = ServiceResponse.buildFailure(null, "60003", "网络状态脱机不支持业务【订单异步查询】");

					ctx.setSendZuulResponse(false);

					ctx.setResponseStatusCode(200);

					ctx.setResponseBody(JSON.toJSONString(response));

					ctx.getResponse().setContentType("text/html;charset=UTF-8");

					return null;
				}

				//脱机状态 pos总部数据同步上传
				if ("possv.order.posCenterSynData".equalsIgnoreCase(method)) {

					ServiceResponse response = ServiceResponse.buildFailure(null, "60003", "网络状态脱机不支持业务【pos总部数据同步上传】");

					ctx.setSendZuulResponse(false);

					ctx.setResponseStatusCode(200);

					ctx.setResponseBody(JSON.toJSONString(response));

					ctx.getResponse().setContentType("text/html;charset=UTF-8");

					return null;
				}

				//脱机状态 订单数据同步上传
				if ("possv.cart.synTradeNo".equalsIgnoreCase(method)) {

					ServiceResponse response = ServiceResponse.buildFailure(null, "60003", "网络状态脱机不支持业务【订单数据同步上传】");

					ctx.setSendZuulResponse(false);

					ctx.setResponseStatusCode(200);

					ctx.setResponseBody(JSON.toJSONString(response));

					ctx.getResponse().setContentType("text/html;charset=UTF-8");

					return null;
				}
			}

			// Stays "" unless entry point 1 reads a stored location below; onRoute only writes a
			// new location when this is blank.
			String promotionFlowFlag = "";

			logger.info(
					"before-----flowNo:{} online:{} method:{} entryPoint:{} firstPriority:{} localURL:{} " + "remoteURL:{} marketURL:{}", flowNo, netType,
					method, model.getEntryPoint(), model.getFirstPriority(), model.getLocalURL(), model.getRemoteURL(), model.getMarketURL());

			//促销一致性
			if (model != null) {
				//支持无需一致性的转发
				if (StringUtils.isNotBlank(noFlowNo) && "1".equals(noFlowNo)) {
					// noFlowNo=1 sets the entry point to 0, so the flowNo requirement and the
					// stored-location lookup below are skipped.
					model.setEntryPoint(0);
					logger.debug("Exchange 1 online:{} method:{} entryPoint:{} firstPriority:{} localURL:{} " + "remoteURL:{} marketURL:{}", netType,
							method, model.getEntryPoint(), model.getFirstPriority(), model.getLocalURL(), model.getRemoteURL(), model.getMarketURL());
				}

				// Read after the noFlowNo override; this value goes to onRoute and its write-back
				// logic.
				int entryPoint = model.getEntryPoint();

				//需要考虑一致性
				if (entryPoint == 1) {
					//没有传递 flowNo 不走转发
					if (StringUtils.isBlank(flowNo)) {

						ServiceResponse response = ServiceResponse.buildFailure(null, "10000", "执行事务必须一致请求，必须指定参数{0}", "flowNo");

						ctx.setSendZuulResponse(false);

						ctx.setResponseStatusCode(200);

						ctx.setResponseBody(JSON.toJSONString(response));

						ctx.getResponse().setContentType("text/html;charset=UTF-8");

						return null;
					}
					// A stored location pins the route: L forces only-local, R only-remote and M
					// only-market, so later calls in the same flow reach the same place.
					promotionFlowFlag = routeService.onEntryPointReader(flowNo);

					logger.debug("promotion--flowFlag:{} flowNo:{}", promotionFlowFlag, flowNo);

					//一致性内，需要去查找哪里是促销位置
					if (StringUtils.isNotBlank(promotionFlowFlag)) {
						if ("L".equals(promotionFlowFlag)) {
							model.setFirstPriority(RouteCode.Priority.ONLY_LOCAL);
							netChangeBuffer.append(
									String.format("上次促销位置:%1$s 优先级被调整为:%2$s\r\n", getPromotionFlowName(promotionFlowFlag),
											getPriorityTypeName(RouteCode.Priority.ONLY_LOCAL)));
						}
						else if ("R".equals(promotionFlowFlag)) {
							model.setFirstPriority(RouteCode.Priority.ONLY_REMOTE);
							netChangeBuffer.append(
									String.format("上次促销位置:%1$s 优先级被调整为:%2$s\r\n", getPromotionFlowName(promotionFlowFlag),
											getPriorityTypeName(RouteCode.Priority.ONLY_REMOTE)));
						}
						else if ("M".equals(promotionFlowFlag)) {
							model.setFirstPriority(RouteCode.Priority.ONLY_MARKET);
							netChangeBuffer.append(
									String.format("上次促销位置:%1$s 优先级被调整为:%2$s\r\n", getPromotionFlowName(promotionFlowFlag),
											getPriorityTypeName(RouteCode.Priority.ONLY_MARKET)));
						}

						logger.debug(
								"Exchange  online:{} method:{} entryPoint:{} firstPriority:{} localURL:{} " + "remoteURL:{} marketURL:{}",
								netType, method, model.getEntryPoint(), model.getFirstPriority(), model.getLocalURL(), model.getRemoteURL(),
								model.getMarketURL());

					}

				}

				String marketUrl = model.getMarketURL();

				// When the network is not 1, "first X" and "X then Y" priorities are narrowed by
				// entry point. 0 forces only-local offline (netType 0) but is left as is at
				// netType 2. 4, 5 and 6 force only local, remote or market. Any other entry point
				// forces only-local only when netType is 0.
				if (netType == 0 || netType == 2) {
					if (RouteCode.Priority.FIRST_LOCAL.equals(model.getFirstPriority()) || RouteCode.Priority.FIRST_REMOTE.equals(model.getFirstPriority())
							|| RouteCode.Priority.FIRST_MARKET.equals(model.getFirstPriority())
							|| RouteCode.Priority.LOCAL_AND_REMOTE.equals(model.getFirstPriority())
							|| RouteCode.Priority.LOCAL_AND_MARKET.equals(model.getFirstPriority())) {

						switch (model.getEntryPoint()) {
							case 0: //按照优先级

								if (netType == 2) {
									break;
								}
								model.setFirstPriority(RouteCode.Priority.ONLY_LOCAL);
								netChangeBuffer.append(String.format("在一致性:%1$s 且网络为:%2$s 优先级被调整为:%3$s\r\n",
										getEntryPointName(model.getEntryPoint()), getNetTypeName(netType), getPriorityTypeName(RouteCode.Priority.ONLY_LOCAL)));
								break;
							case 4: //只允许本地
								model.setFirstPriority(RouteCode.Priority.ONLY_LOCAL);
								netChangeBuffer.append(String.format("在一致性:%1$s 且网络为:%2$s 优先级被调整为:%3$s\r\n",
										getEntryPointName(model.getEntryPoint()), getNetTypeName(netType), getPriorityTypeName(RouteCode.Priority.ONLY_LOCAL)));
								break;
							case 5: //只允许远程
								model.setFirstPriority(RouteCode.Priority.ONLY_REMOTE);
								netChangeBuffer.append(String.format("在一致性:%1$s 且网络为:%2$s 优先级被调整为:%3$s\r\n",
										getEntryPointName(model.getEntryPoint()), getNetTypeName(netType), getPriorityTypeName(RouteCode.Priority.ONLY_REMOTE)));
								break;
							case 6: //只允许市场
								model.setFirstPriority(RouteCode.Priority.ONLY_MARKET);
								netChangeBuffer.append(String.format("在一致性:%1$s 且网络为:%2$s 优先级被调整为:%3$s\r\n",
										getEntryPointName(model.getEntryPoint()), getNetTypeName(netType), getPriorityTypeName(RouteCode.Priority.ONLY_MARKET)));
								break;
							default:
								if (netType == 0) {
									model.setFirstPriority(RouteCode.Priority.ONLY_LOCAL);
									netChangeBuffer.append(
											String.format("在一致性:%1$s 且网络为:%2$s 优先级被调整为:%3$s\r\n", getEntryPointName(model.getEntryPoint()),
													getNetTypeName(netType), getPriorityTypeName(RouteCode.Priority.ONLY_LOCAL)));
								}
								break;
						}
					}

					logger.debug("Exchange 4 online:{} method:{} entryPoint:{} firstPriority:{} localURL:{} remoteURL:{}" + " marketURL:{}", netType,
							method, model.getEntryPoint(), model.getFirstPriority(), model.getLocalURL(), model.getRemoteURL(), model.getMarketURL());
				}

				String flowFlag = null;

				// firstPriority is captured after all adjustments above and decides both the URL
				// list here and the retry rules in onRoute.
				Integer firstPriority = model.getFirstPriority();

				Integer connectTimeout = model.getConnectTimeout();

				Integer readTimeout = model.getReadTimeout();

				// The first URL added in each branch is also set as the Zuul route host.
				List<String> urlList = new ArrayList<String>();

				boolean isRoute = true;

				// First-local tries local, then market when configured, then remote, giving three
				// URLs or two.
				if (model.getFirstPriority().equals(RouteCode.Priority.FIRST_LOCAL)) {
					// 首先本地
					ctx.setRouteHost(getUrl(model.getLocalURL()));

					urlList.add(model.getLocalURL());

					if (!StringUtils.isBlank(marketUrl)) {
						urlList.add(model.getMarketURL());
					}

					urlList.add(model.getRemoteURL());

				}
				else if (model.getFirstPriority().equals(RouteCode.Priority.FIRST_REMOTE)) {
					// 首先远程
					ctx.setRouteHost(getUrl(model.getRemoteURL()));

					// First-remote tries remote, then market when configured, then local.
					urlList.add(model.getRemoteURL());

					if (!StringUtils.isBlank(marketUrl)) {
						urlList.add(model.getMarketURL());
					}

					urlList.add(model.getLocalURL());

				}
				else if (model.getFirstPriority().equals(RouteCode.Priority.LOCAL_AND_REMOTE)) {

					// Local-then-remote always has exactly two URLs; onRoute continues to the
					// second only when the first returns "0".
					ctx.setRouteHost(getUrl(model.getLocalURL()));

					urlList.add(model.getLocalURL());
					urlList.add(model.getRemoteURL());
				}
				else if (model.getFirstPriority().equals(RouteCode.Priority.ONLY_LOCAL)) {

					// 只允许本地

					ctx.setRouteHost(getUrl(model.getLocalURL()));

					urlList.add(model.getLocalURL());

				}
				else if (model.getFirstPriority().equals(RouteCode.Priority.ONLY_REMOTE)) {
					// 只允许远程
					ctx.setRouteHost(getUrl(model.getRemoteURL()));

					urlList.add(model.getRemoteURL());

				}
				else if (model.getFirstPriority().equals(RouteCode.Priority.ONLY_MARKET)) {
					// 只允许前置机

					marketUrl = StringUtils.isBlank(marketUrl) ? model.getRemoteURL() : marketUrl;

					// Only-market uses the remote URL when no market URL is configured.
					ctx.setRouteHost(getUrl(marketUrl));

					urlList.add(marketUrl);

				}
				else if (model.getFirstPriority().equals(RouteCode.Priority.LOCAL_AND_MARKET)) {

					ctx.setRouteHost(getUrl(model.getLocalURL()));

					urlList.add(model.getLocalURL());

					// Local-then-market uses the remote URL as the second target when no market
					// URL is configured.
					urlList.add(StringUtils.isBlank(marketUrl) ? model.getRemoteURL() : marketUrl);

				}
				else if (model.getFirstPriority().equals(RouteCode.Priority.FIRST_MARKET)) {
					// 首先市场
					ctx.setRouteHost(getUrl(marketUrl));

					// First-market tries market, then remote, then local unless local equals the
					// market URL.
					urlList.add(marketUrl);

					urlList.add(model.getRemoteURL());

					if (!marketUrl.equals(model.getLocalURL())) {
						urlList.add(model.getLocalURL());
					}
				}

				//orderCustomer
				else if (model.getFirstPriority().equals(RouteCode.Priority.ORDER_CUSTOMER)) {

					// Custom order is a comma list of column names: "marketUrl", "remoteUrl", and
					// any other name means the local URL. Repeats are dropped, e.g.
					// "remoteUrl,localUrl,remoteUrl" gives [remote, local].
					String orderCustomer = model.getOrderCustomer();
					if (StringUtils.isEmpty(orderCustomer)) {

						ServiceResponse response = ServiceResponse.buildFailure(null, "50000", "自定义优先级，但优先配置未配置");

						ctx.setSendZuulResponse(false);

						ctx.setResponseStatusCode(200);

						ctx.setResponseBody(JSON.toJSONString(response));

						ctx.getResponse().setContentType("text/html;charset=UTF-8");

						return null;
					}

					String[] orderColumns = orderCustomer.split(",");

					List<String> uniqueURLs = new ArrayList<String>();

					boolean first = true;
					for (String columnName : orderColumns) {

						String remoteURL = "";

						if (columnName.equalsIgnoreCase("marketUrl")) {
							remoteURL = marketUrl;
						}
						else if (columnName.equalsIgnoreCase("remoteUrl")) {
							remoteURL = model.getRemoteURL();
						}
						else {
							remoteURL = model.getLocalURL();
						}

						if (first) {
							first = false;
							ctx.setRouteHost(getUrl(remoteURL));
							uniqueURLs.add(remoteURL);
							urlList.add(remoteURL);
						}
						else {
							if (!uniqueURLs.contains(remoteURL)) {
								uniqueURLs.add(remoteURL);
								urlList.add(remoteURL);
							}
						}
					}
				}
				else if (model.getFirstPriority().equals(RouteCode.Priority.MARKET_TO_LOCAL)) {

					// 前置如果不通运行本地
					ctx.setRouteHost(getUrl(marketUrl));
					// Market-to-local tries the market URL, then the local URL unless they are
					// equal.
					urlList.add(marketUrl);

					if (!marketUrl.equals(model.getLocalURL())) {
						urlList.add(model.getLocalURL());
					}
				}
				else {
					// An unrecognised priority builds no list, so no call is made and no response
					// is written here.
					isRoute = false;
				}

				logger.info("after-----online:{} method:{} entryPoint:{} firstPriority:{} localURL:{} remoteURL:{}" + " marketURL:{}", netType, method,
						model.getEntryPoint(), model.getFirstPriority(), model.getLocalURL(), model.getRemoteURL(), model.getMarketURL());

				if (isRoute) {
					// The stored or blank promotion flag and the adjusted entry point and priority
					// are passed on for retry and write-back decisions.
					onRoute(netChangeBuffer.toString(), netType, flowNo, promotionFlowFlag, entryPoint, signMethod, method, firstPriority, connectTimeout,
							readTimeout, model, urlList.toArray(new String[urlList.size()]));
				}
				logger.debug("all-flowFlag:{} flowNo:{}", flowFlag, flowNo);

				// A request carrying both flowEnd and flowNo clears the stored location, so the
				// next flow with that number starts unpinned.
				if (StringUtils.isNotBlank(flowEnd) && StringUtils.isNotBlank(flowNo)) {
					routeService.onEntryPointClean(flowNo);
				}
			}
		}

		final long endTimeMillis = System.currentTimeMillis();

		final long elapsed = endTimeMillis - startTimeMillis;

		// The decrement passes the elapsed time for this run to StatisticUtils.
		StatisticUtils.onDecrementMethod(method, elapsed);

		return null;
	}
}
