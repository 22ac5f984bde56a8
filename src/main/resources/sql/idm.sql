-- IdM database (schema NETIDMGR): the tables, views and sequences the project's SQL uses.
-- Plain DDL that Oracle and H2 in Oracle mode both run.

-- ==== tables IdMgtDB uses, areas A-G ====

-- ==== tables IdMgtDB uses, areas H-O ====

-- ==== tables the other DAOs and the cu_* packages use ====
