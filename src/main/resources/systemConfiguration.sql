CREATE TABLE systemConfiguration (
    name VARCHAR(255) NOT NULL,
    ownerName VARCHAR(255) DEFAULT '<all>' NOT NULL,
    domain VARCHAR(255) NOT NULL,
    sValue VARCHAR(4000),
    bValue BLOB,
    bType VARCHAR(3),
    revision BIGINT NOT NULL,
    PRIMARY KEY (name, ownerName, domain)
);
