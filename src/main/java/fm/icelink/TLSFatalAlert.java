/*
 * Checked exception carrying a TLS alert code; TLSCertificate.raise sends that code when it finds
 * one as a cause.
 */
package fm.icelink;

/**
 * Ends a handshake with the given TLS alert description.
 */
class TLSFatalAlert extends Exception
{
    private int _alertDescription;

    public TLSFatalAlert(int alertDescription)
    {
        super("TLS fatal alert " + alertDescription + ".");
        _alertDescription = alertDescription;
    }

    public int getAlertDescription()
    {
        return _alertDescription;
    }
}
