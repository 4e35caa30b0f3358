// Stand-in for the Methode repository client library: a named format of a file.
package EOM;

public interface Format extends WriteFormat
{
}
