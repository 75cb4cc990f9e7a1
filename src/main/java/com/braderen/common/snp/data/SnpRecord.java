package com.braderen.common.snp.data;

/**
 * A SNP row read from the project database, handed to ResultSetHandler's hooks.
 */
public class SnpRecord
{
}
