package gateway;

/**
 * Stand-in for the operator's sign-in server (outline: the transport work fills it in).
 */
public final class SignInServer {
    public static SignInServer get() { throw new UnsupportedOperationException("TODO"); }
    public void reset() { throw new UnsupportedOperationException("TODO"); }
    public void registerApp(String appId, String appKey, String packageName, String certDigest, String sourceId, String apptype) { throw new UnsupportedOperationException("TODO"); }
    public void setMobileNumber(String msisdn) { throw new UnsupportedOperationException("TODO"); }
    public void addUser(String msisdn, String password) { throw new UnsupportedOperationException("TODO"); }
    public String smsCode(String msisdn) { throw new UnsupportedOperationException("TODO"); }
    public String sipPassword(String msisdn, String appId) { throw new UnsupportedOperationException("TODO"); }
    public String password(String msisdn) { throw new UnsupportedOperationException("TODO"); }
    public int count(String type) { throw new UnsupportedOperationException("TODO"); }
}
