package com.elverio.asobo.browser;

class NetworkCheckHandler extends HttpResponseHandler {
	
	final NetworkChecker checker;
	
	NetworkCheckHandler(NetworkChecker checker) {
		this.checker = checker;
	}
	
	@Override
	public void onSuccess(String response) {
		// HttpPostTask ends every line of the body with "\r\n".
		if(response.trim().equals("1")) checker.succeeded = true;
		checker.onChecked.run();
	}
	
	@Override
	public void onFailure(String response) {
		// Failure leaves succeeded false but still runs the callback, so the caller is always
		// notified.
		checker.onChecked.run();
	}
}
