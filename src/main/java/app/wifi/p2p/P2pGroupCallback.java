package app.wifi.p2p;

/**
 * Receives the outcome of P2pHelper.createGroup, either the group info or a P2pError.
 */
public interface P2pGroupCallback
{
	/**
	 * Called with the information of the created group.
	 * 
	 * @param info The group information from the Android system
	 */
	public void onGroupInfo(P2pGroupInfo info);
	
	/**
	 * Callback for <b>P2pHelper.createGroup()</b> only.
	 * 
	 * @param error The error code that corresponds to the failure
	 */
	public void onFailure(P2pError error);
}
