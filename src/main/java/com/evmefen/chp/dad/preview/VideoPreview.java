package com.evmefen.chp.dad.preview;

import EOM.PermissionDenied;
import EOM.RepositoryError;

import com.evmefen.chp.common.client.CHPClient;
import com.evmefen.chp.common.client.CHPClientImpl;
import com.evmefen.chp.dad.common.utils.security.EncryptionManager;
import com.evmefen.chp.dad.config.Config;
import com.evmefen.wa.util.EomDb;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import web.SessionData;

/**
 * The VideoPreview simply handles the chpId and proxy the HiRes video.<BR>
 * 
 */
public class VideoPreview extends HttpServlet
{

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(VideoPreview.class);

	private EncryptionManager encryptionManager;
	private CHPClient client;
	private Config config;

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
	{

		String chpId = request.getParameter("chpId");
		String skey = request.getParameter("skey");

		// The headers are walked only at debug level, so a normal request does not pay for it.
		if (logger.isDebugEnabled())
		{
			logger.debug(String.format("Request for chpId: %s", chpId));
			logger.debug("Headers");
			Enumeration<String> headers = request.getHeaderNames();
			while (headers.hasMoreElements())
			{
				String header = headers.nextElement();
				logger.debug(String.format("%s: %s", header, request.getHeader(header)));
			}
			logger.debug(String.format("Connection: %s", request.getHeader("Connection")));
		}

		// The skey parameter selects the SessionData. The HTTP session is refreshed with it before
		// any repository or content call.
		SessionData sdata = SessionData.getSessionData(skey);
		SessionData.refresh(request.getSession(), sdata);

		final EomDb db = sdata.getEomDb();
		try
		{
			String user = db.getUserName();

			if (chpId != null)
			{
				try
				{
					// Requests the stream named "Hires_" plus the same id, URL-encoded as a query
					// value. For chpId 42 the path is /content?id=42&streamId=Hires_42. The response
					// is passed in so the client writes the proxied body directly.
					String id = URLEncoder.encode(chpId, "UTF-8");
					client.getResource(String.format("/content?id=%s&streamId=Hires_%s", id, id), user, response);
				} catch (Exception e)
				{
					// Any failure while proxying is logged and answered with 500, unless part of the
					// body is already sent.
					logger.error("Error handling request", e);
					if (!response.isCommitted())
					{
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					}
				}
			} else
			{
				// A request without chpId gets 404 and never reaches the content service.
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (RepositoryError e)
		{
			// RepositoryError from reading the user name maps to 500. PermissionDenied below maps
			// to 401.
			logger.error("Error connectiong with eomdb", e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (PermissionDenied e)
		{
			logger.error("Error connectiong with eomdb: Permission Denied", e);
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
	{
		// NOP
	}

	@Override
	public void init(final ServletConfig cfg) throws ServletException
	{
		super.init(cfg);
		// Config must already be stored in the servlet context under Config.CONTEXT_NAME when this
		// servlet initializes.
		this.config = (Config) cfg.getServletContext().getAttribute(Config.CONTEXT_NAME);

		// Order matters here. The encryption manager is configured and initialized before it is
		// handed to the client, and the client is initialized only after both config and manager
		// are set.
		this.encryptionManager = new EncryptionManager();
		this.encryptionManager.setConfig(config);
		this.encryptionManager.init();
		this.client = new CHPClientImpl();
		this.client.setConfig(config);
		this.client.setEncryptionManager(encryptionManager);
		this.client.init();
	}
}
