/*
 * JAXB mapping for one lineToCover element, whose lineNumber and covered attributes record a line
 * and whether it was hit. SQCodeCoverageFile holds a list of these elements.
 */
package com.torneno.coverage.services;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "lineToCover")
public class LineToCover {
    @XmlAttribute(name = "lineNumber")
    String lineNumber;
    @XmlAttribute(name = "covered")
    boolean covered;

    public LineToCover(String lineNumber, boolean covered) {
        this.lineNumber = lineNumber;
        this.covered = covered;
    }

    /**
     * No-argument constructor JAXB needs to create instances when unmarshalling.
     */
    public LineToCover() {
    }


    @Override
    public String toString() {
        return "LineToCover{" +
                "lineNumber='" + lineNumber + '\'' +
                ", covered='" + covered + '\'' +
                '}';
    }
}
