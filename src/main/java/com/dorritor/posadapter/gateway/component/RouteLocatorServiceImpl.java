/*
 * Works out the POS network mode by probing two health-check endpoints and reports it as a code: 0
 * for no network, 1 for online and 2 for half-online. The root URL is probed through one
 * RestBootstrap and the local (market) URL through another. A probe signals failure only by
 * throwing, so each path catches the exception and falls back to the other endpoint or to 0. The
 * online, offline and half-offline callbacks all pass their code to onPosOnline(int). The class
 * can also rewrite the stored remote and market URLs and then call onConfigDbReader.
 */
package com.dorritor.posadapter.gateway.component;

import com.alibaba.druid.util.StringUtils;
import com.dorritor.posadapter.gateway.intf.RouteLocatorService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public abstract class RouteLocatorServiceImpl implements RouteLocatorService
{
	protected DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static Logger logger = LoggerFactory.getLogger(RouteLocatorServiceImpl.class);
	private JdbcTemplate jdbcTemplate;
	public JdbcTemplate getJdbcTemplate()
	{
		return jdbcTemplate;
	}
	private JdbcTemplate posJdbcTemplate;
	public JdbcTemplate getPosJdbcTemplate()
	{
		return posJdbcTemplate;
	}
	private RestBootstrap rootRestClientBootstrap;
	private RestBootstrap localRestClientBootstrap;
	/**
	 * Probes do not read these fields directly. They fetch URLs through getHealthCheckUrl, using 1
	 * for root and 2 for local.
	 */
	String rootHealthCheckUrl;
	int rootConnectTimeout;
	int rootReadTimeout;
	public String getRootHealthCheckUrl(){
		return rootHealthCheckUrl;
		
	}
	public int getRootConnectTimeout(){
		return rootConnectTimeout;
	}
	public int getRootReadTimeout(){
		return rootReadTimeout;
	}
	String localHealthCheckUrl;
	int localConnectTimeout;
	int localReadTimeout;
	public String getLocalHealthCheckUrl()
	{
		return localHealthCheckUrl;
	}
	public void setLocalHealthCheckUrl(String localHealthCheckUrl)
	{
		this.localHealthCheckUrl = localHealthCheckUrl;
	}
	public int getLocalConnectTimeout()
	{
		return localConnectTimeout;
	}
	public int getLocalReadTimeout()
	{
		return localReadTimeout;
	}
	/**
	 * This overload leaves posJdbcTemplate null.
	 */
	public RouteLocatorServiceImpl(
			JdbcTemplate jdbcTemplate, 
			RestBootstrap rootRestClientBootstrap, 
			String rootHealthCheckUrl,
			RestBootstrap localRestClientBootstrap, 
			String localHealthCheckUrl)
	{
		this.jdbcTemplate = jdbcTemplate;
		this.rootRestClientBootstrap = rootRestClientBootstrap;
		this.localRestClientBootstrap = localRestClientBootstrap;
		this.rootHealthCheckUrl = rootHealthCheckUrl;
		this.localHealthCheckUrl = localHealthCheckUrl;
	}
	public RouteLocatorServiceImpl(
			JdbcTemplate jdbcTemplate,			
			JdbcTemplate posJdbcTemplate,
			RestBootstrap rootRestClientBootstrap, 
			String rootHealthCheckUrl,
			RestBootstrap localRestClientBootstrap, 
			String localHealthCheckUrl)
	{
		this.jdbcTemplate = jdbcTemplate;
		this.posJdbcTemplate = posJdbcTemplate;
		this.rootRestClientBootstrap = rootRestClientBootstrap;
		this.localRestClientBootstrap = localRestClientBootstrap;
		this.rootHealthCheckUrl = rootHealthCheckUrl;
		this.localHealthCheckUrl = localHealthCheckUrl;
	}
	@Override
	public void onPosOnline(){
		// Code 1 means online. The offline and half-offline variants pass 0 and 2.
		onPosOnline(1);
	}
	@Override
	public void onPosOffline(){
		onPosOnline(0);
	}
	@Override
	public void onPosHalfOffline(){
		onPosOnline(2);
	}
	@Override
	public int onCheckIsOnline() {
		return getNetStatus();
	}
	@Override
	public int onRootHealthcheck(){
		int netType = currentNetType();
		// When the current mode is 0, this returns 0 at once without probing. Any other mode is
		// checked again with a live probe.
		if(netType != 0){//1-online / 2-half-offline
			netType = getNetStatus();
		}		
		return netType;
	}
	/**
	 * The local endpoint is preferred. If the market URL is set and answers, the result is 2 even
	 * when root is also reachable. If the URL is empty, root is probed and the result is 1 or 0.
	 * If the local probe throws, the outer catch probes root instead.
	 */
	public int getNetStatus( ){
		int netType = 0; // no-net;
		try {
			String marketUrl = getHealthCheckUrl(2);
			if(!StringUtils.isEmpty(marketUrl)){
				localRestClientBootstrap.get(marketUrl);
				onPosHalfOffline();
				netType = 2; //half-on
			}else{
				try{
					rootRestClientBootstrap.get(getHealthCheckUrl(1));
					onPosOnline();
			        netType = 1;
				}catch(Exception ex1){
					onPosOffline();
					netType = 0;
				}
			}
		} catch (Exception e) {
			try{
				rootRestClientBootstrap.get(getHealthCheckUrl(1));
				onPosOnline();
				netType = 1;
			}catch(Exception ex1){
				onPosOffline();
				netType = 0;
			}
		}
		return netType;
	}
	/**
	 * Root is tried first here, the opposite order to getNetStatus. Only when root fails is the
	 * local endpoint consulted.
	 */
	public int getNetType( ){
		int netType = 0; // no-net;
		try {
			rootRestClientBootstrap.get(getHealthCheckUrl(1));
			onPosOnline();
	        netType = 1;//on
		} catch (Exception e) {
			logger.error(e.getMessage());
			netType = onLocalHealthcheck();
			// onLocalHealthcheck returns 0 without notifying when the market URL is empty. This
			// else branch makes sure onPosOffline still runs.
			if(netType == 2){
				onPosHalfOffline();
			}else{
				onPosOffline();
			}
		}
		return netType;
	}
	@Override
	public int onLocalHealthcheck()
	{
		int netType = currentNetType();		
		try {	
			String marketUrl = getHealthCheckUrl(2);
			// An empty market URL gives 0. A failed local probe gives 0 and also calls
			// onPosOffline.
			if(!StringUtils.isEmpty(marketUrl)){
				localRestClientBootstrap.get(marketUrl);
				netType = 2; //half-on
			}else{
				netType = 0;
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
			netType = 0; //off
			onPosOffline();
		}
		return netType;
	}
	@Override
	public void onUpdateConfigDbReader(String updateRemoteURL, String updateMarketURL)
	{
		long beginTimeMillis = System.currentTimeMillis( );
		// There is no WHERE clause, so every row of classifylocator receives both URLs.
		String updateSQL = "update classifylocator set remoteURL=?,marketURL=?";
		jdbcTemplate.update(updateSQL, updateRemoteURL, updateMarketURL);
		// This runs only after the update, so it sees the new URL values.
		onConfigDbReader();
		long endTimeMillis = System.currentTimeMillis( );
		System.out.println(String.format("RouteLocatorServiceImpl.onUpdateConfigDbReader ---> starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]", formatter.format(new Date(beginTimeMillis)),formatter.format(new Date(endTimeMillis)), endTimeMillis-beginTimeMillis,formatter.format(new Date()))); 
	}
	
	@Override
	public int onCheckCenterNet() {
		// This probes root only and does not call any state callback. It returns 1 if root answers
		// and 0 otherwise.
		int centerStatus = 0;
		try {			
			rootRestClientBootstrap.get(getHealthCheckUrl(1));
			centerStatus = 1;
		} catch (Exception e1) { //cannot connect
			centerStatus = 0;
		}  
		return centerStatus;
	}
}
