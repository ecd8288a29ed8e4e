/*
 * Holds connection settings as public final fields that are set once in the constructor and never
 * change afterwards. NativeUtility.getGnawRule is declared to return one for a URL and port.
 */
package com.brivefen.wrap;

public final class GnawRule
{
  public final boolean RequireSSL;
  public final boolean AcceptUntrustedCert;
  public final int CipherRestriction;
  public final boolean AllowCredentialInjection;
  public final boolean IsAppVPNProxyEnabled;

  public GnawRule(boolean requireSSL, boolean acceptUntrustedCert,
                  int cipherRestriction, boolean allowCredentialInjection,
                  boolean isAppVPNProxyEnabled)
  {
    RequireSSL = requireSSL;
    AcceptUntrustedCert = acceptUntrustedCert;
    CipherRestriction = cipherRestriction;
    AllowCredentialInjection = allowCredentialInjection;
    IsAppVPNProxyEnabled = isAppVPNProxyEnabled;
  }
}
