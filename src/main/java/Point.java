/**
 * Mutable pair of integer coordinates with no behaviour of its own.
 */
class Point  
{
    int x;
    int y;
}
