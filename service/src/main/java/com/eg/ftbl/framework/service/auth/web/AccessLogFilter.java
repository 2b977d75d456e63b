/*
 * Servlet filter that, when logtoELK is set, sends two LogData records through LogSender for each
 * non-excluded request: one built from headers, the current user and the body before the chain
 * runs, and one from the captured response after it. The response is always passed down the chain
 * as a ResponseWrapper, whose buffered bytes are then copied to the real response. The request
 * body is read through HttpRequestReaderWrapper, and that wrapper goes down the chain in place of
 * the original request when it was created. Span and trace state live in LogInheritableThreadLocal
 * for the request and are cleared at the end. init fills the exclusion patterns, while serverName,
 * logtoELK and logWhiteListService come in through setters.
 */
package com.eg.ftbl.framework.service.auth.web;

import com.eg.ftbl.common.component.auth.model.User;
import com.eg.ftbl.common.component.auth.web.SecurityContext;
import com.eg.ftbl.common.component.utils.HttpServletUtil;
import com.eg.ftbl.common.component.utils.IPUtils;
import com.eg.ftbl.common.component.utils.JsonUtil;
import com.eg.ftbl.common.dto.ResponseDto;
import com.eg.ftbl.common.log.LogInheritableThreadLocal;
import com.eg.ftbl.common.log.LogSender;
import com.eg.ftbl.common.log.vo.LogData;
import com.eg.ftbl.framework.logwhitelist.LogWhiteListService;
import com.eg.ftbl.framework.service.util.ResponseWrapper;
import com.eg.ftbl.framework.service.util.ServletPathMatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.boot.logging.LogLevel;

/**
 * <dp>
 * Description: [Access Log filter]
 * </p>
 *
 */
public class AccessLogFilter implements Filter {
	/**
     * slf4j日志记录器
     */
    protected final Logger logger = LoggerFactory.getLogger(AccessLogFilter.class);
    /**
     * Copied into the serverName of every record this filter sends.
     */
    private String serverName;
	/**
	 * When false, doFilter passes every request straight through, with no wrappers, no records and
	 * no thread-local state.
	 */
	private boolean logtoELK;
	public static final String PARAM_NAME_EXCLUSIONS = "exclusions";
	/**
	 * Stays null when no exclusions init parameter is given, and then isExclusion returns false
	 * for every URI.
	 */
	private Set<String> excludesPattern;
    protected ServletPathMatcher pathMatcher = new ServletPathMatcher();
    /**
     * When null, isExclusion matches patterns against the full URI without stripping a prefix.
     */
    protected String contextPath;
    /**
     * Dereferenced without a null check on every logged request, so it must be set whenever
     * logtoELK is true.
     */
    private LogWhiteListService logWhiteListService;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    	String exclusions = filterConfig.getInitParameter(PARAM_NAME_EXCLUSIONS);
        if (null != exclusions && exclusions.trim().length() != 0){
            excludesPattern =new HashSet<String>(Arrays.asList(exclusions.split("\\s*,\\s*")));
        }
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
    		throws IOException, ServletException {
    	if(!logtoELK){
    		filterChain.doFilter(servletRequest, servletResponse);
    		return;
    	}
    	HttpServletRequest request = (HttpServletRequest) servletRequest;
        String requestURI = request.getRequestURI();
		if(isExclusion(requestURI)){
			filterChain.doFilter(servletRequest, servletResponse);
    		return;
		}

		// The chain always writes into this buffer, so its contents must be copied to the real
		// response after the chain returns.
		ResponseWrapper wrapper = new ResponseWrapper((HttpServletResponse)servletResponse);
		HttpRequestReaderWrapper requestWrapper = null;
    	HttpServletResponse response = (HttpServletResponse) servletResponse;
    	LogData logDto = new LogData();
    	// Declared outside the try so the response record can reuse the incoming span prefix.
    	String spanIdx = null;
		BufferedReader reader = null;

		//获取浏览器地址
		String browserAddress = HttpServletUtil.getIpAddress(request);
		try {
			String frontType = request.getHeader("FrontType");
			//获取浏览器头部信息
			String userAgent =request.getHeader("User-Agent");
			//获取前台请求参数
			String traceId = request.getHeader("traceId");
			String terminalType = request.getHeader("terminalType");
			String terminalVersion = request.getHeader("terminalVersion");
			spanIdx = request.getHeader("spanId");
			String uri = request.getRequestURI();
			logDto.setFrontType(frontType);
			// An explicit terminalType header wins; otherwise OS and browser are derived from
			// User-Agent, and an explicit terminalVersion then overrides the browser value.
			if(StringUtils.isNotBlank(terminalType)) {
				logDto.setTerminalType(terminalType);
			} else if(StringUtils.isNotBlank(userAgent)) {
				HttpServletUtil.UserAgent userAgentVo =HttpServletUtil.getOsAndBrowserInfo(userAgent);
				logDto.setTerminalType(userAgentVo.getOs());
				logDto.setTerminalVersion(userAgentVo.getBrowser());
			}
			if(StringUtils.isNotBlank(terminalVersion)) {
				logDto.setTerminalVersion(terminalVersion);
			}
			// Without a spanId header this request is the root, so the request record gets span
			// "0.0" and the response record "0.1"; with header "1.2" they get "1.2.0" and "1.2.1".
			if(StringUtils.isBlank(spanIdx)){
				spanIdx = "0";
			}
			// Resets the per-thread counter to -1 so the first increment yields 0, then stores a
			// fresh counter holding 0 for the response step to increment to 1.
			LogInheritableThreadLocal.spanIdThreadLocal.set(new AtomicInteger(-1));
			int increment = LogInheritableThreadLocal.spanIdThreadLocal.get().incrementAndGet();
			LogInheritableThreadLocal.spanIdThreadLocal.set(new AtomicInteger(increment));
			String spanId = spanIdx + "." + increment;
			logDto.setSpanId(spanId);
			logDto.setTraceId(traceId);
			logDto.setReqUrl(uri);
			logDto.setCreateTime(new Date());
			logDto.setServerName(serverName);
			logDto.setSrcIp(browserAddress);
			logDto.setDstIp(IPUtils.getIp());
			// Court and initiator are only filled when a user is already present in
			// SecurityContext at this point.
			User user = SecurityContext.getUserPrincipal();
			if(user != null){
				logDto.setCourtId(user.getCourtUuid());
				logDto.setInitiatorUuid(user.getUuid());
			}

			if(logWhiteListService.isInRequestWhiteList(requestURI)){
				logDto.setDataBody("白名单，请求数据不保存");
			} else {
				// Multipart bodies are never read, so file uploads reach the chain unwrapped.
				boolean isMultipart = ServletFileUpload.isMultipartContent(request);
				if (isMultipart) {
					logDto.setDataBody("文件流不保存");
				} else {
					// Lines are concatenated without separators, so a multi-line body is logged as
					// one line.
					requestWrapper = new HttpRequestReaderWrapper(request);
					StringBuilder body = new StringBuilder();
					reader = requestWrapper.getReader();
					String line;
					while ((line = reader.readLine()) != null) {
						body.append(line);
					}
					// An empty body falls back to the parameter map serialised as JSON.
					if (org.springframework.util.StringUtils.isEmpty(body.toString()) && request.getParameterMap() != null) {
						logDto.setDataBody(JsonUtil.toJson(request.getParameterMap()));
					} else {
						logDto.setDataBody(body);
					}
				}
			}
			logDto.setLogLevel(LogLevel.INFO.name());
			// The request record is sent before the chain runs and also kept in traceThreadLocal,
			// with traceId placed in MDC.
			LogSender.log(logDto);
        	LogInheritableThreadLocal.traceThreadLocal.set(logDto);
        	MDC.put("traceId", traceId);
        } catch(Exception e) {
    		// A failure while building the request record is only logged and the request still
    		// proceeds, using the original request if the failure came before the wrapper was
    		// created.
    		logger.error("AccessLogFilter request error:{}",e);
    	} finally {
			if (reader != null)
				reader.close();
		}

		try {
			if(requestWrapper == null){
				logger.debug("requestWrapper is null, process next filter");
				filterChain.doFilter(request, wrapper);
			} else {
				logger.debug("requestWrapper is not null, process next filter");
				filterChain.doFilter(requestWrapper, wrapper);
			}
		} catch (Throwable e) {
			// If the chain throws, thread-local state is cleared and the error rethrown, so no
			// response record is sent and the buffered output is not copied.
			LogInheritableThreadLocal.removeThreadLocal();
			throw e;
		}
		logger.debug("end accessLogFilter start to send log");
    	try{
	    	// Status is read from the original response because the wrapper only replaces its
	    	// output.
	    	int status = response.getStatus();
			// Content types containing image, excel, word or stream have their bytes copied
			// without being decoded into the log.
			if(servletResponse.getContentType() != null && (servletResponse.getContentType().indexOf("image") > -1 ||
					servletResponse.getContentType().indexOf("excel") > -1 ||
					servletResponse.getContentType().indexOf("word") > -1 ||
					servletResponse.getContentType().indexOf("stream") > -1)){
				servletResponse.getOutputStream().write(wrapper.getResponseData());
				servletResponse.setContentType(servletResponse.getContentType() + ";charset=UTF-8");
				logDto.setLogLevel(LogLevel.INFO.name());
			} else {
				// Decodes with the response encoding, falling back to UTF-8; a null or empty
				// buffer logs "".
				byte[] bytes = wrapper.getResponseData();
				String result = "";
				if(bytes != null && bytes.length > 0){
					result = new String(bytes, servletResponse.getCharacterEncoding() == null ?"UTF-8":servletResponse.getCharacterEncoding());
				}
				// Copies the buffered output to the client; this runs even when the body is
				// white-listed, or the client would get nothing.
				servletResponse.getOutputStream().write(bytes);
				if(logWhiteListService.isInResponseWhiteList(requestURI)){
					logDto.setDataBody("白名单返回数据不保存");
				} else {
					logDto.setDataBody(result);
				}
				// Status 500 and above logs at ERROR and 400 to 499 at WARN, both also extracting
				// a business code via getCustomCode; anything lower logs at INFO.
				if (status >= 500) {
					getCustomCode(result,logDto);
					logDto.setLogLevel(LogLevel.ERROR.name());
				} else if (status >= 400) {
					getCustomCode(result,logDto);
					logDto.setLogLevel(LogLevel.WARN.name());
				} else {
					logDto.setLogLevel(LogLevel.INFO.name());
				}
			}

			// Null when the request step failed before the counter was set, in which case the span
			// id keeps whatever the request step assigned.
			if(LogInheritableThreadLocal.spanIdThreadLocal.get() != null) {
				int increment = LogInheritableThreadLocal.spanIdThreadLocal.get().incrementAndGet();
				String spanId = spanIdx + "." + increment;
				logDto.setSpanId(spanId);
			}

			logDto.setCreateTime(new Date());
			logDto.setCode(status+"");
			// Source and destination are swapped relative to the request record, since the
			// response flows from this host to the client.
			logDto.setDstIp(browserAddress);
			logDto.setSrcIp(IPUtils.getIp());

			LogSender.log(logDto);
    	} catch(Exception e) {
    		logger.error("AccessLogFilter response error:{}",e);
    	} finally {
    		// Runs after every successful chain call, so the thread never keeps this request's
    		// span or trace state.
    		LogInheritableThreadLocal.removeThreadLocal();
    	}
	}

    /**
     * Parses the body as ResponseDto JSON and records its code; if that throws, it uses the text
     * before the first colon, e.g. "E1001: bad input" yields "E1001", and text without a colon
     * leaves customCode unset, as does an empty body.
     */
    private void getCustomCode(String result,LogData logDto) {
		if(!org.springframework.util.StringUtils.isEmpty(result)) {
			try {
				ResponseDto resDto = JsonUtil.fromJson(result, ResponseDto.class);
				logDto.setCustomCode(resDto.getCode());
			} catch(Exception e) {
				String[] data = result.split(":");
				if(data.length >=2) {
					logDto.setCustomCode(data[0]);
				}
			}
		}
	}

    @Override
    public void destroy() {

    }

    /**
     * Strips contextPath and restores a leading slash, e.g. context "/app/" with URI "/app/health"
     * gives "health" then "/health", and returns true on the first pattern ServletPathMatcher
     * accepts.
     */
    public boolean isExclusion(String requestURI){
		if(null == excludesPattern || null == requestURI){
			return false;
		}
		//path 如果是context开头，这里除去开头的部分
		if(contextPath != null && requestURI.startsWith(contextPath)){
			requestURI = requestURI.substring(contextPath.length());
			if(!requestURI.startsWith("/")){
				requestURI = "/" + requestURI;
			}
		}
		for(String pattern : excludesPattern){
			if(pathMatcher.matches(pattern, requestURI)){
				return true;
			}
    	}
		return false;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public boolean isLogtoELK() {
		return logtoELK;
	}

	public void setLogtoELK(boolean logtoELK) {
		this.logtoELK = logtoELK;
	}

	public LogWhiteListService getLogWhiteListService() {
		return logWhiteListService;
	}

	public void setLogWhiteListService(LogWhiteListService logWhiteListService) {
		this.logWhiteListService = logWhiteListService;
	}
}
