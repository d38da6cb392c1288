package com.elverio.asobo.browser;

class NetworkCheckHandler extends HttpResponseHandler {
	
	final NetworkChecker checker;
	
	NetworkCheckHandler(NetworkChecker checker) {
		this.checker = checker;
	}
	
	@Override
	public void onSuccess(String response) {
		if(response.equals("1")) checker.succeeded = true;
	}
	
	@Override
	public void onFailure(String response) {
		// do nothing
	}
}
