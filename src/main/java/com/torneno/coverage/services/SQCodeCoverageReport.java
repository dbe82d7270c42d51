/*
 * JAXB root coverage element with a version attribute and file children appended through addFile.
 * It forms the top of the nesting SQCodeCoverageReport, then SQCodeCoverageFile, then LineToCover.
 */
package com.torneno.coverage.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "coverage")
public class SQCodeCoverageReport {
    @XmlAttribute(name = "version")
    String version;
    @XmlElement(name = "file")
    List<SQCodeCoverageFile> files;

    public SQCodeCoverageReport(String version) {
        this.version = version;
        this.files = new ArrayList<>();
    }
    /**
     * Defaults the version attribute to "1" and starts with an empty, non-null file list.
     */
    public SQCodeCoverageReport() {
        this("1");
    }

    public void addFile(SQCodeCoverageFile file){
        this.files.add(file);
    }

    @Override
    public String toString() {
        return "SQCodeCoverageReport{" +
                "version='" + version + '\'' +
                ", files=" + files +
                '}';
    }
}
