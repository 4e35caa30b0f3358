package com.evmefen.chp.common.client.exception;

/**
 * A CHP server answered a request with a status other than 200.
 */
public class CHPHttpException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CHPHttpException(String user, String chpId, String url, int status, String reason)
    {
        // The message carries user, id, url, status and reason, as the exception has no fields to
        // read them from.
        super(String.format("CHP request by user %s for id %s to %s failed: %d %s", user, chpId, url, status, reason));
    }
}
