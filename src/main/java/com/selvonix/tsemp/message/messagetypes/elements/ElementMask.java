package com.selvonix.tsemp.message.messagetypes.elements;

public class ElementMask {

	private int start;
    private int count;
    private byte[] maskBytes;
    private int actualCount;
    private int totalLength;

    public ElementMask(int count, byte[] maskBytes, int actualCount, int start) {
    	this.start=start;
    	this.count = count;
        this.maskBytes = maskBytes;
        this.actualCount = actualCount;
        this.totalLength = (count + 7) / 8 + 1; // because maskBytes length (depend of input count) + count length (1 byte)
    }

    /**
     * @return the maskBytes
     */
    public byte[] getMaskBytes() {
        return maskBytes;
    }

    /**
     * @return the count
     */
    public int getCount() {
        return count;
    }

    /**
     * @return Number of active bits in maskBytes, needed only for input
     *         parameters
     */
    public int getActualCount() {
        return actualCount;
    }

    /**
     * @return ElementMask length (count + maskBytes)
     */
    public int getLength() {
        return totalLength;
    }

	/**
	 * @return the startOffset
	 */
	public int getStart() {
		return start;
	}

	public static ElementMask createMask(byte[] params) {
		
		byte count=params[0];
		byte start = params[0];

        for (byte param : params) {
            if (!(param==0)) {                  
                if (param > count) {
                    count = param;
                }
                if (param < start) {
                	start = param;
                }
            }
        }
        
        count=(byte) (count-start+1);

        int maskLength = (count + 7) / 8;
        byte[] mask = new byte[maskLength];

        for (byte param : params) {
        	if (!(param==0)) {
        		mask[(param - start) / 8] |= 0x80 >> (((param - start) % 8));
        	}
        }

        return new ElementMask(count, mask, 0, start);
	
	}
    
    public static ElementMask getMask(byte[] src, int offset) {
        //first byte holds the element count, mask bytes follow
        int elementCount = src[offset++] & 0xff;

        int maskLength = (elementCount + 7) / 8;
        byte[] maskBytes = new byte[maskLength];
        for (int i = 0; i < maskLength; i++) {
            maskBytes[i] = src[offset++];
        }

        //get count of actual used elements (bits) in mask
        int actualCnt = 0;
        for (int i = 0; i < maskBytes.length; i++) {
            if( i == (maskBytes.length - 1) ) {
                actualCnt += Integer.bitCount(maskBytes[i] & (0xff << (8 - (elementCount - ( (maskBytes.length - 1) * 8)))) & 0xff);
            } else {
                actualCnt += Integer.bitCount(maskBytes[i] & 0xff);
            }
        }

        ElementMask mask = new ElementMask(
                elementCount, maskBytes, actualCnt, 0);
        return mask;
    }

    /**
     * Return next active bit offset (parameter id) in the mask from given
     * starting position.
     *
     * @param pos offset of actual parameter
     * @return next active parameter id or -1 if none was found
     */
    public int getNext(int pos) {
    	
        for (int i = pos + 1; i < count; i++)
            if ((maskBytes[i / 8] & 128 >> (i % 8)) > 0)
                return i;

        return -1;
    }

}
