/*
 * JAXB mapping for a file element with a path attribute. It has one lineToCover child per
 * LineToCover, in the order addLine received them.
 */
package com.torneno.coverage.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "file")
public class SQCodeCoverageFile  {
    @XmlAttribute(name = "path")
    String path;
    @XmlElement(name = "lineToCover")
    List<LineToCover> linesToCover;


    public SQCodeCoverageFile(String path) {
        this.path = path;
        this.linesToCover =  new ArrayList<>();
    }

    /**
     * No-argument constructor for JAXB. It sets an empty path and a non-null list so that addLine
     * works right away.
     */
    public SQCodeCoverageFile() {
        this.path = "";
        this.linesToCover =  new ArrayList<>();
    }

    public void addLine(LineToCover line){
        this.linesToCover.add(line);
    }

    @Override
    public String toString() {
        return "SQCodeCoverageFile{" +
                "path='" + path + '\'' +
                ", linesToCover=" + linesToCover +
                '}';
    }
}
