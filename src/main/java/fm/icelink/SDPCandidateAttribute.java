/*
 * Holds one ICE candidate. It is built with its six fixed fields plus the type, and the related
 * address and port are set afterwards. getValue rebuilds the attribute text from the fields in
 * that same order, so a parsed candidate prints back with canonical spacing.
 */
package fm.icelink;

/**
 * "candidate:foundation component protocol priority address port typ type [raddr a rport p]".
 */
class SDPCandidateAttribute extends SDPAttribute {
    private String _foundation;
    private int _componentId;
    private String _protocol;
    private long _priority;
    private String _connectionAddress;
    private int _port;
    /**
     * Null until SDPAttribute.parse sets it from the typ pair, and getValue always writes it after
     * "typ".
     */
    private String _candidateType;
    private String _relatedAddress;
    /**
     * Zero until set, and written only when a related address is present.
     */
    private int _relatedPort;

    public SDPCandidateAttribute(String foundation, int componentId, String protocol, long priority, String connectionAddress, int port, String candidateType) {
        super("candidate");
        _foundation = foundation;
        _componentId = componentId;
        _protocol = protocol;
        _priority = priority;
        _connectionAddress = connectionAddress;
        _port = port;
        _candidateType = candidateType;
    }

    protected String getValue() {
        String value = _foundation + " " + _componentId + " " + _protocol + " " + _priority + " " + _connectionAddress + " " + _port + " typ " + _candidateType;
        // The related address and port are written together but depend on the address alone: with
        // raddr a and rport 9, the text ends in "typ srflx raddr a rport 9".
        return (_relatedAddress == null) ? value : value + " raddr " + _relatedAddress + " rport " + _relatedPort;
    }

    public String getFoundation() {
        return _foundation;
    }

    public int getComponentId() {
        return _componentId;
    }

    public String getProtocol() {
        return _protocol;
    }

    public long getPriority() {
        return _priority;
    }

    public String getConnectionAddress() {
        return _connectionAddress;
    }

    public int getPort() {
        return _port;
    }

    public String getCandidateType() {
        return _candidateType;
    }

    /**
     * Package-private, unlike the other setters, so only code in this package can change the type
     * after construction.
     */
    void setCandidateType(String value) {
        _candidateType = value;
    }

    public String getRelatedAddress() {
        return _relatedAddress;
    }

    public void setRelatedAddress(String value) {
        _relatedAddress = value;
    }

    public int getRelatedPort() {
        return _relatedPort;
    }

    public void setRelatedPort(int value) {
        _relatedPort = value;
    }
}
