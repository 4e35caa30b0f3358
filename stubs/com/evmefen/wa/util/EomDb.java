// Stand-in for the Methode repository client library: a user's connection to a plain,
// file-backed repository. The root folder is the system property "eom.root"; each object is a
// folder under it named by its loid, holding files: uuid, lock (the holder), content,
// attributes.xml, system_attributes.xml (strings as their ISO-8859-1 bytes, as CORBA carries
// them), type, actions (one "name params" line a call), path, and formats/NAME.
package com.evmefen.wa.util;

import EOM.DuplicatedFormat;
import EOM.DuplicatedName;
import EOM.File;
import EOM.FileSystemAdmin;
import EOM.Format;
import EOM.InvalidURI;
import EOM.ObjectAdmin;
import EOM.ObjectInfo;
import EOM.ObjectLocked;
import EOM.ObjectLockedByMe;
import EOM.ObjectNotFound;
import EOM.ObjectNotLocked;
import EOM.PermissionDenied;
import EOM.RepositoryError;
import EOM.Session;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.UUID;
import java.util.stream.Stream;

import org.omg.CORBA.LocalObject;

public class EomDb
{
    public static final String ROOT_PROPERTY = "eom.root";

    public Session session;
    private final String user;

    /** A null user is a session the repository refused: every call answers PermissionDenied. */
    public EomDb(String user, String team)
    {
        this.user = user;
        this.session = new RepositorySession(team);
    }

    public static Path root()
    {
        String root = System.getProperty(ROOT_PROPERTY);
        if(root == null)
            throw new IllegalStateException("System property " + ROOT_PROPERTY + " names no repository folder");
        return Paths.get(root);
    }

    public String getUserName() throws RepositoryError, PermissionDenied
    {
        checkUser();
        return user;
    }

    public Session getSession()
    {
        return session;
    }

    public org.omg.CORBA.Object getFileSystemObjectByLoid(String loid) throws ObjectNotFound, InvalidURI, PermissionDenied, RepositoryError
    {
        checkUser();
        if(loid == null || loid.isEmpty() || loid.contains("/") || loid.startsWith("."))
            throw new InvalidURI(String.valueOf(loid));
        Path dir = root().resolve(loid);
        if(!Files.isDirectory(dir))
            throw new ObjectNotFound(loid);
        return new StoredFile(dir);
    }

    public static String serialiseUuid(byte[] uuid)
    {
        ByteBuffer buffer = ByteBuffer.wrap(uuid);
        return new UUID(buffer.getLong(), buffer.getLong()).toString();
    }

    private void checkUser() throws PermissionDenied
    {
        if(user == null)
            throw new PermissionDenied("Session refused");
    }

    private static byte[] read(Path file) throws RepositoryError
    {
        try
        {
            return Files.readAllBytes(file);
        } catch (IOException e)
        {
            throw new RepositoryError(e.toString());
        }
    }

    /** Strings are kept as their ISO-8859-1 bytes, as a CORBA string carries them. */
    private static String readString(Path file) throws RepositoryError
    {
        return new String(read(file), StandardCharsets.ISO_8859_1);
    }

    private static void write(Path file, String text, StandardOpenOption... options) throws RepositoryError
    {
        try
        {
            Files.createDirectories(file.getParent());
            Files.write(file, text.getBytes(StandardCharsets.ISO_8859_1), options);
        } catch (IOException e)
        {
            throw new RepositoryError(e.toString());
        }
    }

    private class RepositorySession extends LocalObject implements Session
    {
        private final String team;

        RepositorySession(String team)
        {
            this.team = team;
        }

        public String get_current_team() throws PermissionDenied
        {
            checkUser();
            return team;
        }

        public org.omg.CORBA.Object resolve_initial_references(String name)
        {
            if("ObjectAdmin".equals(name) || "FileSystemAdmin".equals(name))
                return new Admin();
            throw new org.omg.CORBA.BAD_PARAM(name);
        }
    }

    private class Admin extends LocalObject implements ObjectAdmin, FileSystemAdmin
    {
        public void set_type_name_ex(File file, String typeName) throws PermissionDenied, RepositoryError
        {
            checkUser();
            write(((StoredFile) file).dir.resolve("type"), typeName);
        }

        public org.omg.CORBA.Object create_object_with_uri(String uri) throws InvalidURI, DuplicatedName, PermissionDenied, RepositoryError
        {
            checkUser();
            String path = uri.replaceFirst("\\?.*$", "");
            if(!path.startsWith("/"))
                throw new InvalidURI(uri);
            try(Stream<Path> objects = Files.list(root()))
            {
                if(objects.anyMatch(dir -> path.equals(readPath(dir))))
                    throw new DuplicatedName(path);
                for(int n = 1;; n++)
                {
                    try
                    {
                        StoredFile file = new StoredFile(Files.createDirectory(root().resolve("1.0." + n)));
                        write(file.dir.resolve("path"), path);
                        if(uri.endsWith("?locked"))
                            write(file.dir.resolve("lock"), user);
                        return file;
                    } catch (FileAlreadyExistsException e)
                    {
                        // the next loid
                    }
                }
            } catch (IOException e)
            {
                throw new RepositoryError(e.toString());
            }
        }

        private String readPath(Path dir)
        {
            try
            {
                return new String(Files.readAllBytes(dir.resolve("path")), StandardCharsets.ISO_8859_1);
            } catch (IOException e)
            {
                return null;
            }
        }
    }

    private class StoredFile extends LocalObject implements File
    {
        final Path dir;

        StoredFile(Path dir)
        {
            this.dir = dir;
        }

        public String get_uuid_string() throws RepositoryError
        {
            Path file = dir.resolve("uuid");
            if(!Files.exists(file))
                write(file, UUID.randomUUID().toString());
            return readString(file).trim();
        }

        public ObjectInfo get_object_info() throws RepositoryError
        {
            UUID uuid = UUID.fromString(get_uuid_string());
            ObjectInfo info = new ObjectInfo();
            info.pstate.uuid = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
            return info;
        }

        public void lock() throws ObjectLocked, ObjectLockedByMe, PermissionDenied, RepositoryError
        {
            checkUser();
            Path lock = dir.resolve("lock");
            if(Files.exists(lock))
            {
                if(user.equals(readString(lock)))
                    throw new ObjectLockedByMe(dir.getFileName().toString());
                throw new ObjectLocked(dir.getFileName().toString());
            }
            write(lock, user);
        }

        public void unlock() throws ObjectNotLocked, PermissionDenied, RepositoryError
        {
            checkUser();
            Path lock = dir.resolve("lock");
            if(!Files.exists(lock))
                throw new ObjectNotLocked(dir.getFileName().toString());
            if(!user.equals(readString(lock)))
                throw new PermissionDenied("Locked by another user");
            try
            {
                Files.delete(lock);
            } catch (IOException e)
            {
                throw new RepositoryError(e.toString());
            }
        }

        public void set_attributes(String attributes) throws PermissionDenied, RepositoryError
        {
            checkUser();
            write(dir.resolve("attributes.xml"), attributes);
        }

        public void set_system_attributes(String attributes) throws PermissionDenied, RepositoryError
        {
            checkUser();
            write(dir.resolve("system_attributes.xml"), attributes);
        }

        public boolean do_action(String name, String params) throws PermissionDenied, RepositoryError
        {
            checkUser();
            write(dir.resolve("actions"), name + " " + params + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return true;
        }

        public Format get_format(String name)
        {
            Path file = dir.resolve("formats").resolve(name);
            return Files.exists(file) ? new StoredFormat(file) : null;
        }

        public Format create_format(String name) throws DuplicatedFormat, PermissionDenied, RepositoryError
        {
            checkUser();
            if(get_format(name) != null)
                throw new DuplicatedFormat(name);
            Path file = dir.resolve("formats").resolve(name);
            write(file, "");
            return new StoredFormat(file);
        }

        public void write_content(byte[] data) throws IOException
        {
            Files.write(dir.resolve("content"), data);
        }
    }

    private static class StoredFormat extends LocalObject implements Format
    {
        private final Path file;

        StoredFormat(Path file)
        {
            this.file = file;
        }

        public void write_content(byte[] data) throws IOException
        {
            Files.write(file, data);
        }
    }
}
