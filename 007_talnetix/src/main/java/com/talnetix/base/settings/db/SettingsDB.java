package com.talnetix.base.settings.db;

import com.talnetix.tech.util.FileMgr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Base of the settings stores: each settings bean is kept as XML in the file
 *  <name>.xml in the xml folder of the temporary path.
 */
public abstract class SettingsDB {

    /**
     *  Returns the file a settings bean is stored in.
     */
    protected static File getSettingsFile(String name) {
        return new File(FileMgr.getTemporaryPath() + File.separator + "xml", name + ".xml");
    }

    /**
     *  Loads a settings bean from its file.
     *
     *@param  name           The settings name
     *@param  settingsClass  The class of the bean
     *@return                The bean read from the file
     *@throws IOException    The file is missing or cannot be read as the bean
     */
    protected Object loadSettings(String name, Class settingsClass) throws IOException {
        File file = getSettingsFile(name);
        if (!file.isFile()) {
            throw new FileNotFoundException("No stored settings " + file.getPath());
        }
        try {
            JAXBContext context = JAXBContext.newInstance(settingsClass);
            Object settings = context.createUnmarshaller().unmarshal(new StreamSource(file), settingsClass).getValue();
            logger.debug("Loaded " + name + " from " + file.getPath());
            return settings;
        } catch (JAXBException e) {
            throw new IOException("Cannot read settings " + file.getPath(), e);
        }
    }

    /**
     *  Writes a settings bean to its file, replacing the stored one. A failure is
     *  logged; the settings in memory stay as set.
     *
     *@param  name      The settings name
     *@param  settings  The bean
     */
    protected void writeSettings(String name, Object settings) {
        File file = getSettingsFile(name);
        File tmpFile = new File(file.getPath() + ".tmp");
        try {
            FileMgr.makeDirs(file.getParent());
            Class settingsClass = settings.getClass();
            Marshaller marshaller = JAXBContext.newInstance(settingsClass).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(new JAXBElement(new QName(name), settingsClass, settings), tmpFile);
            Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            logger.debug("Wrote " + name + " to " + file.getPath());
        } catch (JAXBException | IOException e) {
            logger.error("Cannot write settings " + file.getPath(), e);
            tmpFile.delete();
        }
    }

    private static Logger logger = LoggerFactory.getLogger("com.talnetix.base.settings");
}
