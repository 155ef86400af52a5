/**
 * Declares no members, so implementing it only gives a class this type.
 */
public interface ByteSource
{
}
